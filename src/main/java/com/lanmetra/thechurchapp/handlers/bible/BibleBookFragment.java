/*
 * Lists the books for the handler's language and version, downloading them through
 * BibleListFragment and binding them with BibleBookAdapter. Picking a book writes the book id, its
 * name and a chapter into the shared BibleHandler and raises the reload flag. It then opens a
 * BibleChapterFragment bound to the same handler in the current activity, so the chapter list and
 * later the reader see the choice.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.List;

public class BibleBookFragment extends BibleListFragment<BibleBook> {

    private static String bookUrlFormat = "http://audio-bible.example/bible/books/%s/%s.json";

    public BibleBookFragment() {
    }

    @SuppressLint("ValidFragment")
    public BibleBookFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected String getUrl() {
        // Both placeholders come from the handler, so language and version have to be filled
        // before the list is fetched.
        return String.format(bookUrlFormat, this.handler.language, this.handler.version);
    }

    @Override
    protected BibleParser<BibleBook> createParser() {
        return new BibleBookParser();
    }

    @Override
    protected BibleAdapter<BibleBook> createAdapter(HandlerListFragment listFragment, List<BibleBook> items, BibleHandler handler) {
        return new BibleBookAdapter(listFragment, items, handler);
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.bible_book_row;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BibleBook book = this.items.get(position);

        // The chapter is resolved before handler.book is overwritten, because chapterFor compares
        // against the book that was open before the click.
        String ch = chapterFor(book);
        this.handler.chapter = ch;
        this.handler.book = book.bookId;
        this.handler.bookDisplayName = book.bookName;
        this.handler.shouldReloadBibleText = true;

        BibleChapterFragment page = new BibleChapterFragment(this.handler);

        ((FragmentHostActivity) getActivity()).showFragmentInCurrentActivity(page);
    }

    /**
     * Keeps the current chapter when the open book is picked again and starts any other book at
     * "1". For example, with handler.book "A" at chapter "5", tapping "A" keeps "5" while tapping
     * "B" gives "1".
     */
    private String chapterFor(BibleBook book) {
        if (book.bookId.equals(this.handler.book))
            return this.handler.chapter;

        return "1";
    }
}
