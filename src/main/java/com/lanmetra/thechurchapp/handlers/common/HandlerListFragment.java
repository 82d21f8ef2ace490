/*
 * List variant of HandlerFragment that finds the ListView in its table layout, routes row clicks
 * to the subclass's onItemClick, and keeps the scroll position as a fraction of the list length.
 * onPause saves that fraction and loadScrollPosition reapplies it once the list is laid out, so
 * the position carries over when the item count changes.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.life360church.R;

public abstract class HandlerListFragment extends HandlerFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = HandlerListFragment.class.getSimpleName();
	protected ListView listView;
	protected float scrollRatio = 0;
	
	// Constructors
	
	public HandlerListFragment() { super(); }
	public HandlerListFragment(NavigationHandler navHandler) { super(navHandler); }
	
	// Methods
	
	private void saveScrollPosition() {
		if (listView != null && listView.getAdapter() != null) {
			int count = listView.getAdapter().getCount();
			// An empty adapter leaves the previous ratio untouched and avoids dividing by zero.
			// Example: first visible row 25 of 100 rows gives 0.25.
			if (count > 0)
				scrollRatio = (float) listView.getFirstVisiblePosition() / (float) count;
		}
	}
	
	// Methods
	
	@Override
	public int getBackgroundResourceId() {
		return R.color.plain_background;
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.table_plain;
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public int getRowLayoutResourceId() {
		return R.layout.table_row_plain;
	}
	
	/**
	 * Retrieves the position of the row in the list adapter
	 * @param position the row position in the list
	 * @return offset position; by default the position itself
	 */
	protected int getRowPositionOffset(int position) {
		return position;
	}
	
    protected void loadScrollPosition() {
    	if (listView != null && listView.getAdapter() != null) {
	    	// Scroll to the selection when pre-draw is finished
	    	listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					// Width is zero until layout, so the listener keeps waiting and removes itself
					// only after it has scrolled; returning true lets every draw go ahead.
					if (listView.getWidth() > 0) {
			    		// With a ratio of 0.25 and 40 rows now in the adapter, the selection
			    		// becomes row 10.
			    		int selection = (int) (scrollRatio * (float) listView.getAdapter().getCount());
			    		listView.setSelection(selection);
			    		listView.clearFocus();
			    		if (listView.getViewTreeObserver().isAlive())
			    			listView.getViewTreeObserver().removeOnPreDrawListener(this);
					}
					return true;
				}
	    	});
    	}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setBackgroundResource(getBackgroundResourceId());
		// android.R.id.list must be in the layout from getLayoutResourceId; otherwise listView
		// stays null and setListAdapter does nothing.
		listView = (ListView) view.findViewById(android.R.id.list);
		if (listView != null) {
			listView.setOnItemClickListener(this);
		}
		return view;
	}
	
	@Override
	public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
	
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
	}

    // Accessor methods

	public void setListAdapter(ListAdapter adapter) {
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}
}
