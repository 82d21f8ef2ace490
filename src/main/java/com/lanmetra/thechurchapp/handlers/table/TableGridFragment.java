/*
 * Grid screen for a TableHandler that supplies its layout, its cell container and its background
 * colour, and installs a TableGridAdapter over the handler's parsed rows.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.life360church.R;

public class TableGridFragment extends GridFragment {
	
	public TableGridFragment(){}
	
	@SuppressLint("ValidFragment")
	public TableGridFragment(NavigationHandler handler){
		super(handler);
	}	
	
	public static final String TAG="TableGridFragment";
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.table_grid;
	}
	
	@Override
	public int getRowLayoutResourceId() {
		return R.layout.grid_item_container;
	}
	
	@Override
	public int getBackgroundResourceId() {
		return R.color.grid_background;
	}
	
	@Override
	protected void setupTableRowAdapter() {
		// The handler must be a TableHandler or the cast throws. No adapter is set while tableRows
		// is null, and TableParser assigns it only when the table element closes.
		TableHandler tableHandler=(TableHandler)handler;
		
		if (tableHandler.tableRows !=null) {
			// This fragment is passed as the click listener for grid cells.
			setListAdapter(new TableGridAdapter(getActivity(), getListView(), this, getRowLayoutResourceId(), tableHandler.tableRows));		
		}
	}	
}
