/*
 * Shows the handler's parsed feed items as a list and opens a tapped item in the in-app browser.
 * initializeContent binds an RssItemAdapter over the handler's messages list. onItemClick reads
 * from that same list by position, records the item as viewed under its guid in the rss_history
 * preferences, and refreshes the adapter so the row's unread flag hides.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class RssFragment extends TableFragment {
	
	private RssItemAdapter adapter;
	
	/**
	 * Android recreates fragments through a public no-argument constructor; this one passes no
	 * handler to the superclass.
	 */
	public RssFragment() { }
	
	@SuppressLint("ValidFragment")
	public RssFragment(RssHandler handler) {
		super(handler);
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.rss_row;
	}

	@Override
	public void initializeContent() {
		RssHandler rh = (RssHandler)handler;
		List<RssItem> rssItems = rh.messages;
		// An empty list, such as a feed that yielded no items, shows the error state instead of an
		// empty table.
		if (rssItems.size() == 0) {
			showError();
		}
		else {
			adapter = new RssItemAdapter(getActivity(), getRowLayoutResourceId(), rssItems);
			setListAdapter(adapter);
			setTitle(StringUtils.isNotEmpty(rh.title) ? rh.title : "");
			showContent();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The adapter was built from this same list, so the clicked position picks the item shown
		// in that row.
		RssItem rssItem = ((RssHandler)handler).messages.get(position);
		
		RssHandler rh = (RssHandler)handler;
		
		//Stores viewed state to shared preferences for the selected item
		SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.rss_history), 0);
		SharedPreferences.Editor historyEditor = preferences.edit();
		historyEditor.putBoolean(rssItem.getGuid(), true);
		// commit writes synchronously, so the adapter sees the new key when it rebinds rows below.
		historyEditor.commit();
		
		//Refreshes the adapter to update the viewed flag on the selected item
		adapter.notifyDataSetChanged();
		
		//Creates a handler with an internal browser to launch into
		NavigationHandler handler = NavigationHandler.CreateHandler("internalBrowser", rssItem.getLink());
		
		Intent intent = handler.getIntent(getActivity());
		if (intent != null) {
			intent.putExtra("title", rssItem.getTitle());
			// The browser gets the item's full rendered HTML page as well as its link.
			intent.putExtra("content", rssItem.toHtml());
			startActivity(intent);
		}
		else {
			Log.e("RssFragment", "Could not create intent for rss item");
			AppInfo.showMessage(getActivity(), getString(R.string.error_generic));
		}
	}
}
