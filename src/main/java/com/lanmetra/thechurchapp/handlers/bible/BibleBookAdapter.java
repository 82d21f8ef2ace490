/*
 * Binds each BibleBook to a row, showing its name and marking the row whose book id equals the
 * handler's current book.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.List;

public class BibleBookAdapter extends BibleAdapter<BibleBook> {
    public BibleBookAdapter(HandlerListFragment listFragment, List<BibleBook> books, BibleHandler handler) {
        super(listFragment, books, handler);
    }

    @Override
    protected void bindItem(int position, View view, BibleBook book) {
        TextView bookName = (TextView) view.findViewById(R.id.bible_book_name);
        ImageView checkMark = (ImageView) view.findViewById(R.id.bible_book_current);

        bookName.setText(book.bookName);

        // Compares against handler.book, which BibleBookFragment and BibleHandler update, so the
        // book currently being read shows the selected icon.
        setRowIndicator(checkMark, book.bookId, this.handler.book);
    }
}
