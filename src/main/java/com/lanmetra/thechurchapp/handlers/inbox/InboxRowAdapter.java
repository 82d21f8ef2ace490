/*
 * Draws one inbox row on top of the inherited table row. A row is shown as unread when its date is
 * later than the shared read time, and its title line count depends on whether a date and an
 * alternative are present. When a thumbnail is used, the row sets the thumbnail background color
 * and shows the inbox indicator.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class InboxRowAdapter<T> extends TableRowAdapter<T>
{
    // ======================================================================
    public InboxRowAdapter(final Context context, final int textViewResourceId, final List<T> objects)
    {
        super(context, textViewResourceId, objects);
    }

    @Override
    protected int getItemWidth()
    {
        return getDimension(R.dimen.inbox_row_thumbnail_width);
    }

    @Override
    protected int getIndicatorHeight()
    {
        // Uses the thumbnail width as the height, so the indicator is square.
        return getDimension(R.dimen.inbox_row_thumbnail_width);
    }

    // ======================================================================
    @Override
    protected void setupReusableView(final int position, final View view, final T item)
    {
        super.setupReusableView(position, view, item);

        if (item instanceof TableRow)
        {
            final TableRow tableRow = (TableRow) item;

            final TextView rowNameView = (TextView) view.findViewById(R.id.row_name);
            if (rowNameView != null)
            {
                // A row without a date counts as time 0.
                final long date = tableRow.getDate() != null ? tableRow.getDate().getTime() : 0L;
                final long lastReadTime = InboxHandler.getLastReadTime();
                // Read only when a read time exists and is not older than the row. For example, a
                // read time of 0 marks every row unread, while any positive read time marks rows
                // without a date as read.
                final boolean isRead = lastReadTime > 0 && lastReadTime >= date;
                TextViewCompat.setTextAppearance(rowNameView, isRead ? R.style.InboxRowTitle : R.style.InboxRowTitle_Unread);
                // Allows three title lines when the date or the alternative is missing, and two
                // when both are present.
                rowNameView.setMaxLines(tableRow.getDate() == null || tableRow.getAlternative() == null ? 3 : 2);
            }

            ViewUtil.setTextById(view, R.id.row_date, InboxHandler.getDateText(tableRow.getDate()), true);
        }
    }

    // ======================================================================
    @Override
    protected void setupThumbnailView(final int position, final View rowView, final ImageView imageView, final ImageSet.ImageSpec imageSpec, final boolean useThumbnail)
    {
        super.setupThumbnailView(position, rowView, imageView, imageSpec, useThumbnail);

        if (useThumbnail)
        {
            final boolean imageSpecHasColor = imageSpec != null && imageSpec.color != null;
            final int imageBgColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.logo_loader_table_row_background);
            // Uses the spec's color when one is given and the theme's row color otherwise.
            final int defaultImageBgColor = imageSpecHasColor ? ColorUtil.parseColorOrZero(imageSpec.color) : imageBgColor;
            rowView.findViewById(R.id.logo_loader_container).setBackgroundColor(defaultImageBgColor);
        }

        // Follows useThumbnail, so rows without a thumbnail hide the indicator.
        ViewUtil.setViewVisible(rowView.findViewById(R.id.inbox_item_indicator), useThumbnail);
    }

}
