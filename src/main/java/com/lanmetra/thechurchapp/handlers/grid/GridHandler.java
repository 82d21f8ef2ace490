/*
 * Table handler whose rows are displayed as a grid: it sets its type to Grid, parses with a new
 * GridParser and creates one GridFragment on first request, which it reuses afterwards.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * Handler for sections with grid view support.
 */
public class GridHandler extends TableHandler {
	/**
	 * These defaults apply when the feed has no grid-titleposition; GridParser can overwrite them,
	 * and GridFragment copies them into the adapter.
	 */
	public boolean isRowTitleBelow = true;
	public boolean isRowTitleVisible = true;

	public GridHandler() {
		this.type = HandlerType.Grid;
	}

	private static final String TAG = "GridHandler";
	protected HandlerFragment fragment = null;
	
	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
			fragment = new GridFragment(this);
		return fragment;
	}
	
	@Override
	public ContentParser getParser() {
		return new GridParser();
	}
}
