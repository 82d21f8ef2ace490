/*
 * Shows a GridHandler's table rows as a grid by plugging a GridAdapter, grid layouts and grid
 * colours into TableFragment, and acts as the click listener for every cell. A click navigates
 * through the row's handler or shows an error alert. The banner and featured areas fall back to
 * blank header views.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;

/**
 * Fragment for displaying grid view of table rows.
 */
public class GridFragment extends TableFragment implements View.OnClickListener 
{
	public static final String TAG = "GridFragment";

	private long lastItemClickTimestamp = 0;
	private static final long MINIMUM_CLICK_INTERVAL = 1500;

	public GridFragment() { }
	
	/**
	 * When the system recreates a fragment it uses the empty constructor, so a handler passed here
	 * is not restored that way; the lint check for this constructor is suppressed.
	 */
	@SuppressLint("ValidFragment")
	public GridFragment(NavigationHandler handler) { super(handler); }
	
	@Override
	public int getLayoutResourceId()
	{
		return R.layout.table_grid;
	}

	@Override
	public int getBackgroundResourceId() 
	{
		return R.color.grid_background;
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.grid_item_container;
	}

	@Override
	protected void setupTableRowAdapter() 
	{
		// The cast assumes this fragment's handler is a GridHandler; when it has no rows, no
		// adapter is set.
		GridHandler gridHandler = (GridHandler)handler;
		if (gridHandler.tableRows != null) {
			// Passing this fragment as the internal click listener routes clicks on every enabled
			// cell to onClick, and the handler's title flags are copied into the adapter before it
			// is attached.
			GridAdapter<TableRow> listAdapter = new GridAdapter<TableRow>(getActivity(), getListView(), this, getRowLayoutResourceId(), gridHandler.tableRows);
			listAdapter.setRowTitleBelow(gridHandler.isRowTitleBelow);
			listAdapter.setRowTitleVisible(gridHandler.isRowTitleVisible);
			setListAdapter(listAdapter);
		}
	}

    @Override
    public void onClick(View v) {
        if (canClickItem(v)) {
            // The cast requires the clicked view's tag to hold a TableRow.
            TableRow clickedItem = (TableRow)v.getTag();
            Context context = getActivity();
            if (clickedItem.getHandler() != null) {
                ((NavigationHandler)clickedItem.getHandler()).navigate(context);
            }
            else {
                // A row without a handler shows an error alert instead of navigating.
                AppInfo.showAlert(context, context.getString(R.string.error_handler_content));
            }
        }
    }

	@Override
	protected View createBannerView()
	{
		// Fall back to an empty header view when there is no banner.
		View view = super.createBannerView();
		return view == null ? createEmptyHeaderView() : view;
	}

	@Override
	protected View createEmptyHeaderView() {
		FragmentActivity activity = getActivity();
		return new View(activity);
	}

	@Override
	public int getHeaderLogoLoaderForegroundColor()
	{
		return R.color.logo_loader_foreground;
	}

	@Override
	public int getHeaderLogoLoaderBackgroundColor()
	{
		return R.color.logo_loader_background;
	}

	@Override
	protected View createFeaturedView()
	{
		View view = super.createFeaturedView();
		// Uses the same fallback as the banner, so this area also gets a blank view instead of
		// null.
		return view == null ? createEmptyHeaderView() : view;
	}
}
