/*
 * Binds TableRow items into grid cells and sizes each cell for GridAdapter, which calls
 * setupGridItemContent for each item and reads the width and height overrides. A cell's height is
 * a 16:9 indicator area, derived from the item width, plus a fixed dimension.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class TableGridAdapter extends GridAdapter {
	
	public TableGridAdapter(Context context, AbsListView list, View.OnClickListener onClickListener, int rowLayoutResourceId, List<?> items) {
		super(context, list,onClickListener,rowLayoutResourceId, items);
				
	}
	
	@Override
	protected void setupGridItemContent(int position, View convertView, Object item, boolean useReusableViewMethods) {
	
		bindTableRow(position, convertView, (TableRow)item, useReusableViewMethods);
		
	}
	
	@Override
	protected int getItemLayoutId() {
		return R.layout.table_grid_item;
	}
	
	/**
	 * When forMeasure is true, row_name and row_alt are hidden and the name and alternative go
	 * into the grid indicator texts. When it is false, those views stay visible and both indicator
	 * texts are set to null. A null row leaves the view unchanged.
	 */
	protected void bindTableRow(int position, View convertView, final TableRow row, boolean forMeasure) {
		if (row!=null) {
			ViewUtil.setViewVisible(convertView.findViewById(R.id.row_name), !forMeasure);
			ViewUtil.setViewVisible(convertView.findViewById(R.id.row_alt), !forMeasure);
			
			String title=forMeasure ? row.getName() : null;
			String alternative=forMeasure ? row.getAlternative() : null;
			
			ViewUtil.setTextById(convertView, R.id.grid_indicator_name, title, true);
			ViewUtil.setTextById(convertView, R.id.grid_indicator_alt, alternative, true);		
		}
		
	}

	@Override
	protected int getItemWidthMax(){		
		return (int) getDimension(R.dimen.table_grid_item_width_max);
	}
	
	@Override
	protected int getItemHeight(){
		return getIndicatorHeight()+(int)getDimension(R.dimen.table_grid_item_fixed_height);
	}
	
	@Override
	protected int getIndicatorHeight() {
		// The result is truncated toward zero: an item width of 300 gives 300*9/16 = 168.75, which
		// is returned as 168.
		return(int)((getItemWidth()*9.0)/16.0); //grid items are 16:9
	}
}
