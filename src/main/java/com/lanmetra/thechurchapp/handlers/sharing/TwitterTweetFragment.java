/*
 * Lets an authenticated user edit and post the shared status to Twitter, with a live count of
 * remaining characters. onCreateView wires the close, logout and tweet buttons, greets the user by
 * name from TwitterClient, then fills the text field from the TwitterHandler and starts shortening
 * its URL. The shortened URL is appended when UrlShortener calls back, and the post result arrives
 * through the EventListener callbacks: success closes the activity, while failure leaves it open
 * with an alert.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.EventListener;
import com.lanmetra.util.TwitterClient;
import com.lanmetra.util.UrlShortener;

public class TwitterTweetFragment extends HandlerFragment implements UrlShortener.ShortenCallback, EventListener
{
	private TwitterClient authenticator;

	public TwitterTweetFragment()
	{
		super();
	}

	@SuppressLint("ValidFragment")
	public TwitterTweetFragment(TwitterHandler handler)
	{
		super(handler);
	}

	private String getFieldText(int id)
	{
		EditText field = (EditText) findViewById(id);
		String text = field.getText().toString().trim();
		return text;
	}

	private void setupCloseButton()
	{
		final TwitterTweetFragment myself = this;

		ImageButton closeButton = (ImageButton) findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				myself.closeActivity();
			}
		});
	}

	private void setTextViewText(int id, String text)
	{
		TextView textView = (TextView) findViewById(id);
		textView.setText(text);
	}

	private void setupLogoutButton()
	{
		final TwitterTweetFragment myself = this;

		TextView logoutButton = (TextView) findViewById(R.id.logout);

		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				myself.logout();
			}
		});
	}

	private void setSpinnerVisibility(int visibility)
	{
		ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
		spinner.setVisibility(visibility);
	}

	private void showGreeting()
	{
		String helloUserName = String.format("Hello, %s", authenticator.getUserName());
		setTextViewText(R.id.hello, helloUserName);
	}

	private void setupTweetButton()
	{
		final TwitterTweetFragment myself = this;

		Button tweetButton = (Button) findViewById(R.id.tweet_button);

		tweetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				myself.setSpinnerVisibility(View.VISIBLE);
				myself.postTweet();
			}
		});
	}

	private void loadShareContent()
	{
		TwitterHandler twitterHandler = (TwitterHandler) handler;

		if (twitterHandler.url != null)
		{
			// create a url shortener
			UrlShortener shortener = new UrlShortener(this);
			shortener.shorten(twitterHandler.url);
		}

		if (twitterHandler.status != null)
		{
			TextView statusField = (TextView) findViewById(R.id.text);
			statusField.setText(twitterHandler.status);
			// The watcher is added only when a status exists, so with a null status the count
			// label is never updated by edits.
			statusField.addTextChangedListener(createTextWatcher());
			updateCharacterCount();
		}
	}

	private void postTweet()
	{
		// Posts the same trimmed text the counter measures.
		String message = getFieldText(R.id.text);
		authenticator.postStatus(message);
	}

	private void updateCharacterCount()
	{
		TextView countLabel = (TextView) findViewById(R.id.count);
		String message = getFieldText(R.id.text);
		// Counts the trimmed text against 140: a field of "Hello " counts 5 and shows 135, while
		// 150 characters show -10 in red.
		int count = 140 - message.length();
		countLabel.setText(String.valueOf(count));
		int resourceId = count < 0 ? R.color.error_red : R.color.white;
		countLabel.setTextColor(ContextCompat.getColor(TheChurchApp.getAppContext(), resourceId));
	}

	private void logout()
	{
		// Clears stored credentials through a static TwitterClient call, then closes the screen
		// without posting.
		TwitterClient.clearCredentials();
		closeActivity();
	}

	private void closeActivity()
	{
		getActivity().finish();
	}

	private TextWatcher createTextWatcher()
	{
		final TwitterTweetFragment myself = this;

		// Only onTextChanged acts; it fires for typing and for programmatic setText alike.
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence theSequence, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable theEditable)
			{
			}

			@Override
			public void onTextChanged(CharSequence theSequence, int start, int before, int count)
			{
				myself.updateCharacterCount();
			}
		};
	}

	@Override
	public void onEvent(String e)
	{
		// The spinner shown by the tweet button is hidden on any event; on a post failure the
		// activity stays open so the text can be edited and sent again.
		setSpinnerVisibility(View.GONE);

		if (e.equals("new_status_task"))
		{
			String title = getString(R.string.twitter_failed);
			String instructions = getString(R.string.twitter_failed_instructions);
			AppInfo.showAlert(getActivity(), title, instructions);
		}
	}

	@Override
	public void onEventWithData(String e, Object data)
	{
		setSpinnerVisibility(View.GONE);

		if (e.equals("new_status_task"))
		{
			AppInfo.showToast(getActivity(), getString(R.string.twitter_status_updated));
			closeActivity();
		}
	}

	@Override
	public void onShortened(String originalUrl, String shortenedUrl)
	{
		TextView statusField = (TextView) findViewById(R.id.text);
		// Appends a space and the short URL to the field's current text, keeping any edits, so a
		// status "Join us" becomes "Join us" followed by a space and the short URL. If a watcher
		// was added, this setText also fires it and refreshes the count.
		statusField.setText(String.format("%s %s", statusField.getText(), shortenedUrl));
	}

	@Override
	public int getBackgroundResourceId()
	{
		return R.color.overlay_sharing_black;
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.twitter_tweet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setBackgroundResource(getBackgroundResourceId());

		getActivity().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The client must exist before showGreeting reads the user name from it, and
		// loadShareContent runs only after the view is inflated because it writes into the text
		// field.
		authenticator = new TwitterClient(this);
		setupCloseButton();
		setupLogoutButton();
		showGreeting();
		setupTweetButton();
		loadShareContent();

		return view;
	}
}
