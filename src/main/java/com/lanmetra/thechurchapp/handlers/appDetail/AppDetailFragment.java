/*
 * Shows the detail screen for one app held by its AppDetailHandler. initializeContent fills the
 * title, artwork, start button, description, alternative rows and an optional list of extra fields
 * from handler.app, then shows the content. onCreateView must run first, because it stores the
 * ListView that bindOtherFields later hides or fills. When extra fields exist they take the
 * description's place, and the list is sized to the summed height of its rows. Tapping the start
 * button opens the app by its key through MainActivity.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.widgets.BetterImageView;

public class AppDetailFragment extends HandlerFragment {

	// local variables
	private AppDetailHandler handler = null;
	private ApplicationInstance sharedUtil = ApplicationInstance.getCurrentInstance();
	protected ListView listView;

	public AppDetailFragment() {
	}

	/**
	 * Only this constructor sets handler; initializeContent reads handler.app throughout, so it
	 * needs a fragment built this way.
	 */
	@SuppressLint("ValidFragment")
	public AppDetailFragment(AppDetailHandler handler) {
		super(handler);
		this.handler = (AppDetailHandler) handler;
	}

	@Override
	public int getBackgroundResourceId() {
		return R.drawable.background_themed;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.app_detail;
	}

	/**
	 * The order matters: bindOtherFields runs after bindDescription because it may hide the
	 * description that was just filled.
	 */
	@Override
	public void initializeContent() {
		this.bindTitle();
		this.hideArtworkOverlays();
		this.loadArtwork();
		this.bindStartButton();
		this.bindDescription();
		this.bindAlternativeRows();
		this.bindOtherFields();
		showContent();
	}

	private void bindTitle() {
		TextView title = (TextView) findViewById(R.id.app_detail_title);
		title.setText(handler.app.name);
	}

	/**
	 * The flag comes from the header's iconprerendered element. When it is true, the shadow and
	 * shine views are taken out of the layout; otherwise they keep the visibility the layout gives
	 * them.
	 */
	private void hideArtworkOverlays() {
		Log.d("AppDetailFragment", "App Detail Icon Pre-rendered: " + Boolean.toString(handler.iconPreRendered));
		if (this.handler.iconPreRendered) {
			ImageView shadow = (ImageView) findViewById(R.id.app_detail_artwork_shadow);
			ImageView shine = (ImageView) findViewById(R.id.app_detail_artwork_shine);
			shadow.setVisibility(View.GONE);
			shine.setVisibility(View.GONE);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Artwork helper methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private void loadArtwork() {
		BetterImageView artwork = (BetterImageView) findViewById(R.id.app_detail_artwork);
		artwork.setCornerRadius(15.0);
		ImageLoader.displayWithFlags(artwork, handler.app.imageUrl, true, true);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Start button helper methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private void bindStartButton() {
		Button startButton = (Button) findViewById(R.id.app_detail_start);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startApp();
			}
		});
	}

	private void startApp() {
		MainActivity.openApp(handler.app.appKey, getActivity(), 0);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Description helper methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private void bindDescription() {
		TextView description = (TextView) findViewById(R.id.app_detail_description);
		description.setText(handler.app.description);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Alternative row helper methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private void bindAlternativeRows() {
		TextView alt1 = (TextView) findViewById(R.id.app_detail_alt1);
		TextView alt2 = (TextView) findViewById(R.id.app_detail_alt2);

		// With exactly one row, that row goes into the second view and the first is blanked, so it
		// appears in the lower slot. With two or more rows, only the first two are shown. With
		// none, both views keep their layout text.
		if (handler.app.alternativeRows.size() == 1) {
			alt1.setText("");
			alt2.setText(handler.app.alternativeRows.get(0));
		} else if (handler.app.alternativeRows.size() >= 2) {
			alt1.setText(handler.app.alternativeRows.get(0));
			alt2.setText(handler.app.alternativeRows.get(1));
		}
	}

	private void bindOtherFields() {

		// A null or empty list of other fields hides the list. Otherwise the description is
		// hidden, the adapter is set, and the list is given a fixed height that fits every row.
		if (handler.app.otherFields == null || handler.app.otherFields.size() == 0) {
			hideList();

		} else {
			hideDescription();
			setAdapter(new OtherFieldsAdapter(getActivity(), handler.app.otherFields));
			setListHeightToContent(getListView());
		}
	}

	private void hideDescription() {
		TextView description = (TextView) findViewById(R.id.app_detail_description);
		description.setVisibility(View.GONE);
	}

	private void hideList() {
		ListView listView = getListView();
		listView.setVisibility(View.GONE);
	}

	public ListView getListView() {
		return this.listView;
	}

	/**
	 * Does nothing until onCreateView has found the list view.
	 */
	public void setAdapter(ListAdapter adapter) {
		if (this.listView != null) {
			this.listView.setAdapter(adapter);
		}
	}

	/**
	 * Creates each row through the adapter with no recycled view. Each row is measured with its
	 * width capped at the list's measured width and its height unbounded, and the heights are
	 * summed. The dividers between rows, count minus one, are then added, plus 3 more pixels.
	 * Example: 3 rows of 40 px with a 1 px divider give 120 + 3 + 2 = 125. Nothing changes when
	 * the list has no adapter.
	 */
	private void setListHeightToContent(ListView v) {
		ListAdapter adapter = v.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, v);
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = totalHeight + 3
					+ (v.getDividerHeight() * (adapter.getCount() - 1));
			v.setLayoutParams(params);
			v.requestLayout();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		setBackgroundResource(getBackgroundResourceId());
		// Looks up the standard android list id in the inflated view. The result is null if the
		// layout has no view with that id, and setAdapter then does nothing.
		listView = (ListView) v.findViewById(android.R.id.list);

		return v;
	}
}
