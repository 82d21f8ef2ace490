/*
 * Fills each feed row with a title, a summary, a relative date and an unread flag. getView reuses
 * or inflates a row and calls bindView. bindView reads the viewed state from the same rss_history
 * preferences that RssFragment writes, keyed by the item's guid, so rebinding after a click hides
 * the flag.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RssItemAdapter extends ArrayAdapter<RssItem> {

	private int rowLayoutResId;
	private Context context;
	
	public RssItemAdapter(Context context, int rowLayoutResId, List<RssItem> objects) {
		super(context, rowLayoutResId, objects);
		this.context = context;
		this.rowLayoutResId = rowLayoutResId;
	}
	
	private void bindView(int position, View convertView, RssItem item) {
        final TextView title = (TextView)convertView.findViewById(R.id.item_title);
        final TextView summary = (TextView)convertView.findViewById(R.id.item_summary);
		final TextView date = (TextView)convertView.findViewById(R.id.item_date);
		final ImageView viewedFlag = (ImageView)convertView.findViewById(R.id.item_viewed_flag);
    	
        title.setText(item.getTitle());
        summary.setText(item.getSummary());
        
        //Gets the localized date and time for right now
        Calendar localCal = Calendar.getInstance();

        //Sets the date back one day based on our localized date
        localCal.add(Calendar.DAY_OF_YEAR, -1);
        //Anything newer than this is shown as Today
        Date yesterday = localCal.getTime();

        //Sets the date back one more day since we only want to show Today and Yesterday
        localCal.add(Calendar.DAY_OF_YEAR, -1);
        //Anything newer than this is shown as Yesterday
        Date twoDaysAgo = localCal.getTime();
        
        // Example: at 10:00, an item from 20:00 the previous day is 14 hours old and shows Today,
        // while one from 20:00 two days earlier is 38 hours old and shows Yesterday.
        if(item.getPubDate()!= null && item.getPubDate().compareTo(yesterday) > 0){
        	date.setText("Today");
        }else if(item.getPubDate() != null && item.getPubDate().compareTo(twoDaysAgo) > 0){
        	date.setText("Yesterday");
        }else if(item.getPubDate() != null){
	        // Older items show the month name and day without a year.
	        SimpleDateFormat formatter = new SimpleDateFormat("MMMM d");
	        date.setText(formatter.format(item.getPubDate()));
        }
        
		//Gets shared preferences used to keep a record of viewed items
		SharedPreferences preferences = context.getSharedPreferences(this.context.getString(R.string.rss_history), 0);
		
		/**
		 * Gets if the item has been viewed - this is set in RssFragment when an item is opened.  
		 * It uses the item's guid as the key.
		 */
		boolean viewed = preferences.getBoolean(item.getGuid(), false);
		// Both branches set visibility because a recycled row may still carry the previous item's
		// flag state.
		if(viewed){
			//If the item has been viewed hide the viewed flag
			viewedFlag.setVisibility(View.INVISIBLE);
		}else{
			viewedFlag.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when no recycled one is offered.
			convertView = ViewUtil.inflateLayout(rowLayoutResId, null, getContext());
		}
		
		RssItem item = getItem(position);
		if (item != null) {
			try {
				bindView(position, convertView, item);
			}
			catch (Resources.NotFoundException e) {
				Log.e("RssItemAdapter", e.toString());
			}
		}
		return convertView;
	}
}
