/*
 * Lays the underlying items out in list rows of several cells. getCount and getFirstItemIndex walk
 * the groups to map rows to items, and getView fills each frame of a row. getCellSpec picks each
 * item's cell layout from its place in the spec cycle. Groups repeat by row number and specs by
 * item index, independently of each other. Cell contents come from the base adapter's
 * setupReusableView, to which this class adds the date and round thumbnails.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.ImageView;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import com.lanmetra.thechurchapp.handlers.common.SegmentedRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

import java.util.Date;
import java.util.List;

/**
 * List adapter whose list rows are cell groups: each row inflates a group layout holding the frames
 * cell_frame_1 to cell_frame_n, and each frame holds one item's cell. Groups and cell layouts are
 * used in turn, so a pattern of layouts repeats down the list.
 */
public abstract class ReaderListAdapter<T> extends SegmentedRowAdapter<T>
{
    protected CellSpec[] cellSpecs = null;
    protected CellGroup[] cellGroups = null;

    public ReaderListAdapter(Context context, AbsListView absListView, View.OnClickListener onClickListener, int rowLayoutResourceId, List<T> data)
    {
        super(context, absListView, onClickListener, rowLayoutResourceId, data);
    }

    /**
     * Cell layouts in turn: the first spec is used for its count of items, then the next, and so on.
     */
    protected abstract CellSpec[] getCellSpecs();

    /**
     * Row layouts in turn, one per list row.
     */
    protected abstract CellGroup[] getCellGroups();

    /**
     * Space kept between a cell and the edge of its frame.
     */
    protected abstract int getCellMarginPx();

    /**
     * Groups repeat by row: with groups A and B, rows 0, 1 and 2 use A, B and A. The array must
     * not be empty, or the modulo divides by zero.
     */
    private CellGroup getGroup(int row)
    {
        CellGroup[] groups = getCellGroups();
        return groups[row % groups.length];
    }

    /**
     * Sums the cells of all earlier rows: with groups of 1 and 2 cells, row 3 starts at item 1 + 2
     * + 1 = 4. The cost grows with the row number on every call.
     */
    private int getFirstItemIndex(int row)
    {
        int first = 0;
        for (int r = 0; r < row; r++)
        {
            first += getGroup(r).cellCount;
        }
        return first;
    }

    private CellSpec getCellSpec(int itemIndex)
    {
        CellSpec[] specs = getCellSpecs();
        // The cycle is the total count of all specs, which must be above zero for the modulo.
        int cycle = 0;
        for (CellSpec spec : specs)
        {
            cycle += spec.count;
        }
        // Example: specs of 2 and 3 items repeat every 5, so item 8 is the second item of spec 2.
        int offset = itemIndex % cycle;
        int i = 0;
        while (offset >= specs[i].count)
        {
            offset -= specs[i].count;
            i++;
        }
        return specs[i];
    }

    /**
     * Keeps the frame's cell when it was inflated from the same layout, otherwise replaces it.
     */
    private void ensureCellView(ViewGroup frame, CellSpec spec)
    {
        View cell = frame.getChildAt(0);
        // The tag holds the layout id as an Integer, autoboxed at setTag, so equals compares it
        // with the boxed spec id.
        if (cell == null || !Integer.valueOf(spec.layoutResourceId).equals(cell.getTag()))
        {
            frame.removeAllViews();
            cell = LayoutInflater.from(getContext()).inflate(spec.layoutResourceId, frame, false);
            cell.setTag(spec.layoutResourceId);
            frame.addView(cell);
            int margin = getCellMarginPx();
            // Padding is set only when a cell is inflated, so a kept cell keeps the padding its
            // frame already has.
            frame.setPadding(margin, margin, margin, margin);
        }
    }

    /**
     * Number of underlying items, as opposed to getCount, which counts list rows.
     */
    public int getItemCount()
    {
        // getCount is overridden below to count rows, so the item count is read through super.
        return super.getCount();
    }

    @Override
    public int getCount()
    {
        // Adds groups until their cells cover every item. With groups of 1 and 2 cells and 4
        // items, rows 0 to 2 are needed: 3 rows, the last holding one item. No items give 0 rows.
        // Every cellCount must be above zero, or the loop never ends.
        int rows = 0;
        for (int items = 0; items < getItemCount(); rows++)
        {
            items += getGroup(rows).cellCount;
        }
        return rows;
    }

    @Override
    public int getViewTypeCount()
    {
        // One view type per group, so the list only recycles a row into another row of the same
        // group.
        return getCellGroups().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Matches getGroup's modulo, which is why getView can reuse a convertView without checking
        // its layout.
        return position % getCellGroups().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CellGroup group = getGroup(position);
        View rowView = convertView;
        if (rowView == null)
        {
            rowView = ViewUtil.inflateLayout(group.layoutResourceId, null, getContext());
            // Inflated without a parent, so the row gets explicit list layout params: full width
            // and the group's height dimension.
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getDimension(group.heightResourceId)));
        }

        Resources resources = getContext().getResources();
        // Frame ids are looked up by name in the package that owns R.id.cell_frame_1, so every
        // group layout must contain cell_frame_1 up to its cellCount.
        String idPackage = resources.getResourcePackageName(R.id.cell_frame_1);
        int itemIndex = getFirstItemIndex(position);
        for (int cell = 1; cell <= group.cellCount; cell++, itemIndex++)
        {
            ViewGroup frame = (ViewGroup)rowView.findViewById(resources.getIdentifier("cell_frame_" + cell, "id", idPackage));
            // Frames past the last item stay in place, empty, so the row keeps its spacing.
            boolean hasItem = itemIndex < getItemCount();
            frame.setVisibility(hasItem ? View.VISIBLE : View.INVISIBLE);
            frame.setOnClickListener(hasItem ? onInternalClickListener : null);
            if (hasItem)
            {
                // A recycled row can show other items, whose spec may need a different cell
                // layout; ensureCellView swaps the cell when it does.
                ensureCellView(frame, getCellSpec(itemIndex));
                setupReusableView(itemIndex, frame, getItem(itemIndex));
            }
        }
        return rowView;
    }

    @Override
    protected void setupReusableView(int position, View cellView, T item)
    {
        super.setupReusableView(position, cellView, item);
        // Only TableRow items carry a date; other items, and rows without a date, pass null text.
        Date date = (item instanceof TableRow) ? ((TableRow)item).getDate() : null;
        String dateText = (date != null) ? DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE) : null;
        ViewUtil.setTextById(cellView, R.id.row_date, dateText, true);
    }

    /**
     * A cell shows its thumbnail when the item has an image, clipped to a circle when isRound is set.
     */
    @Override
    protected void setupThumbnailView(int position, View cellView, ImageView thumbnailView, ImageSet.ImageSpec imageSpec, boolean isRound)
    {
        super.setupThumbnailView(position, cellView, thumbnailView, imageSpec, imageSpec != null && imageSpec.url != null);
        // Outline clipping exists only from Lollipop on; older versions show the thumbnail
        // unclipped.
        if (isRound && thumbnailView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            thumbnailView.setOutlineProvider(new ViewOutlineProvider()
            {
                @Override
                public void getOutline(View view, Outline outline)
                {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            thumbnailView.setClipToOutline(true);
        }
    }

    /**
     * A cell layout and the number of consecutive items that use it.
     */
    public static class CellSpec
    {
        public final int layoutResourceId;
        public final int count;

        public CellSpec(int layoutResourceId, int count)
        {
            this.layoutResourceId = layoutResourceId;
            this.count = count;
        }
    }

    /**
     * A row layout, the number of cell frames it holds and the dimension giving its height.
     */
    public static class CellGroup
    {
        public final int layoutResourceId;
        public final int cellCount;
        public final int heightResourceId;

        public CellGroup(int layoutResourceId, int cellCount, int heightResourceId)
        {
            this.layoutResourceId = layoutResourceId;
            this.cellCount = cellCount;
            this.heightResourceId = heightResourceId;
        }
    }
}
