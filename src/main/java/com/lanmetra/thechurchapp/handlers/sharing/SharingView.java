/*
 * Shows a row of Twitter, email and buy buttons for the SharingData given to setSharing, hides
 * each button whose field is unset, and sends each click to its sharing path. A Twitter click
 * builds a TwitterHandler and navigates to it, email goes through AppInfo.shareByEmail, and buy
 * opens buyUrl through the "internalBrowser" target. All click handlers read the shared sharing
 * field, so setSharing must run before any click.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ViewUtil;

public class SharingView extends LinearLayout
{
	private Activity activity;
	private int style;
	private View contentView;
	private SharingData sharing;

	public SharingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The cast requires the view to be inflated with an Activity context; any other context
		// throws ClassCastException here. The activity is later used to start navigation and email
		// sharing.
		activity = (Activity) context;

		contentView = ViewUtil.inflateLayout(R.layout.sharing, this, activity);

		ImageButton twitterButton = (ImageButton) contentView.findViewById(R.id.twitter);
		ImageButton emailButton = (ImageButton) contentView.findViewById(R.id.email);
		ImageButton buyButton = (ImageButton) contentView.findViewById(R.id.buy);

		twitterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				shareOnTwitter();
			}
		});

		emailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				shareByEmail();
			}
		});

		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				openBuyPage();
			}
		});
	}

	/**
	 * Takes Object so URL and String fields share one test through toString: the button shows only
	 * when data is set and the value's text is non-empty, otherwise it is GONE and takes no layout
	 * space.
	 */
	private void setButtonVisible(int id, Object url)
	{
		int visibility = View.GONE;
		if (sharing != null && url != null && !url.toString().equals(""))
		{
			visibility = View.VISIBLE;
		}

		ImageButton button = (ImageButton) contentView.findViewById(id);
		button.setVisibility(visibility);
	}

	private void showBuyButton()
	{
		setButtonVisible(R.id.buy, sharing.buyUrl);
	}

	private void showEmailButton()
	{
		setButtonVisible(R.id.email, sharing.emailBody);
	}

	private void showTwitterButton()
	{
		setButtonVisible(R.id.twitter, sharing.twitterPost);
	}

	protected void shareOnTwitter()
	{
		String status = sharing.twitterPost;
		// A null twitterUrl stays null, and the tweet screen then skips URL shortening.
		String url = sharing.twitterUrl != null ? sharing.twitterUrl.toString() : null;
		// The cast assumes the "twitter" key yields a TwitterHandler.
		TwitterHandler twitterHandler = (TwitterHandler) NavigationHandler.CreateHandler("twitter", Uri.EMPTY);
		// trim() needs a non-null twitterPost; setSharing only shows this button when twitterPost
		// is non-empty, so a click here implies it is set.
		twitterHandler.status = status.trim();
		twitterHandler.url = url;
		twitterHandler.navigate(activity);
	}

	protected void shareByEmail()
	{
		AppInfo.shareByEmail(activity, sharing.emailSubject, sharing.emailBody);
	}

	protected void openBuyPage()
	{
		NavigationHandler.navigate("internalBrowser", sharing.buyUrl, activity);
	}

	public SharingData getSharing()
	{
		return sharing;
	}

	public int getStyle()
	{
		return style;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Disabling a ViewGroup does not disable its children in Android, so each button is set
		// directly.
		super.setEnabled(enabled);

		ImageButton twitterButton = (ImageButton) contentView.findViewById(R.id.twitter);
		ImageButton emailButton = (ImageButton) contentView.findViewById(R.id.email);
		ImageButton buyButton = (ImageButton) contentView.findViewById(R.id.buy);

		twitterButton.setEnabled(enabled);
		emailButton.setEnabled(enabled);
		buyButton.setEnabled(enabled);
	}

	public void setSharing(SharingData sharing)
	{
		this.sharing = sharing;
		// With null the reference is cleared but button visibility is left as it was.
		if (sharing != null)
		{
			showBuyButton();
			showEmailButton();
			showTwitterButton();
		}
	}

	public void setStyle(int style)
	{
		this.style = style;

		if (contentView != null)
		{
			ImageView twitter = (ImageView) contentView.findViewById(R.id.twitter);
			ImageView email = (ImageView) contentView.findViewById(R.id.email);

			// Style 1 selects the events icon set; every other value, including the default 0,
			// uses the standard icons. The buy button keeps its icon in both cases.
			switch (this.style)
			{
			case 1:
				twitter.setImageResource(R.drawable.button_twitter_events);
				email.setImageResource(R.drawable.button_email_events);
				break;
			default:
				twitter.setImageResource(R.drawable.button_twitter);
				email.setImageResource(R.drawable.button_email);
				break;
			}

			invalidate();
		}
	}
}
