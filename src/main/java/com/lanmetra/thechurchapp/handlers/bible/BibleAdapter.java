/*
 * Base for the Bible list adapters. It keeps the BibleHandler whose current selection each row is
 * checked against. It also gives subclasses a helper that switches a row's icon between the
 * selected and the plain drawable.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.SectionedAdapter;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.List;

public abstract class BibleAdapter<T> extends SectionedAdapter<T> {
    protected BibleHandler handler;

    public BibleAdapter(HandlerListFragment listFragment, List<T> items, BibleHandler handler) {
        super(listFragment.getActivity(), listFragment.getRowLayoutResourceId(), items);
        this.handler = handler;
    }

    /**
     * Leaves the icon untouched when any argument is null. Otherwise it compares the ids ignoring
     * case, so "GEN" and "gen" count as a match.
     */
    protected void setRowIndicator(ImageView imageView, String rowId, String selectedId) {
        if (imageView == null || rowId == null || selectedId == null)
            return;

        Boolean matches = rowId.toLowerCase().equals(selectedId.toLowerCase());

        Log.d("BibleListAdapter", "setRowIndicator: Current: " + rowId + " Selected: " + selectedId + " is same: " + matches.toString());

        imageView.setImageResource(matches ? R.drawable.bible_menu_item_selected : R.drawable.bible_menu_item);
    }
}
