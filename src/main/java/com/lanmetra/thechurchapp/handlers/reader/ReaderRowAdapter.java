/*
 * Configures the base list adapter for the reader's drawer list: one cell layout in one-cell
 * groups with the drawer content margin, no item animations, and thumbnails forced round. After
 * the base class sets up each reused row view, the RowSetupListener is called with the position,
 * view and row, which lets ReaderFragment apply its selected and read styling on every bind. The
 * spec and group arrays are built on first use and kept in the base class fields.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.List;

/**
 * Adapter for the reader's row list that notifies a listener whenever a row view is set up
 */
public class ReaderRowAdapter<T> extends ReaderListAdapter<T>
{
    private RowSetupListener rowSetupListener;


    @Override
    protected boolean shouldAnimateItemViews()
    {
        return false;
    }

    @Override
    protected int getCellMarginPx()
    {
        return getDimension(R.dimen.table_drawer_menu_content_margin);
    }

    public ReaderRowAdapter(Context context, AbsListView absListView, View.OnClickListener onClickListener, int rowLayoutResourceId, List<T> data)
    {
        super(context, absListView, onClickListener, rowLayoutResourceId, data);
    }

    public void setRowSetupListener(RowSetupListener rowSetupListener)
    {
        this.rowSetupListener = rowSetupListener;
    }

    @Override
    protected CellSpec[] getCellSpecs()
    {
        if (cellSpecs == null)
        {
            cellSpecs = new CellSpec[] { new CellSpec(R.layout.reader_post_cell, 10) };
        }
        return cellSpecs;
    }

    @Override
    protected CellGroup[] getCellGroups()
    {
        if (cellGroups == null)
        {
            cellGroups = new CellGroup[] { new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_post_cell_height) };
        }
        return cellGroups;
    }

    @Override
    protected void setupThumbnailView(int position, View view, ImageView thumbnailView, ImageSet.ImageSpec imageSpec, boolean isRound)
    {
        // Passes true for every thumbnail; the caller's isRound value is ignored.
        super.setupThumbnailView(position, view, thumbnailView, imageSpec, true);
    }

    @Override
    protected void setupReusableView(int position, View view, T rowObject)
    {
        super.setupReusableView(position, view, rowObject);

        // Null rows and a missing listener are skipped; the cast assumes every non-null row object
        // is a TableRow.
        if (rowObject != null && rowSetupListener != null)
        {
            rowSetupListener.onRowViewSetup(position, view, (TableRow)rowObject);
        }
    }

    public interface RowSetupListener
    {
        void onRowViewSetup(int position, View view, TableRow row);
    }
}
