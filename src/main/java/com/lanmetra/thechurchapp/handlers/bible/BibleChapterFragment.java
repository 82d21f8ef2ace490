/*
 * Lists the chapters of the handler's current book, downloaded through BibleListFragment and bound
 * with BibleChapterAdapter. BibleBookFragment opens it after setting the handler's book, and it
 * uses that book's display name as its title. Choosing a chapter stores the chapter id in the
 * handler and raises the reload flag, then finishes the hosting activity. BibleFragment checks
 * that flag the next time it initializes its content.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.List;

public class BibleChapterFragment extends BibleListFragment<BibleChapter> {

    private static String chapterUrlFormat = "http://audio-bible.example/bible/chapters/%s/%s/%s.json";

    public BibleChapterFragment() {
    }

    @SuppressLint("ValidFragment")
    public BibleChapterFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected String getUrl() {
        // The book placeholder makes this URL depend on handler.book having been set before the
        // fragment loads.
        return String.format(chapterUrlFormat, this.handler.language, this.handler.version, this.handler.book);
    }

    @Override
    protected BibleParser<BibleChapter> createParser() {
        return new BibleChapterParser();
    }

    @Override
    protected BibleAdapter<BibleChapter> createAdapter(HandlerListFragment listFragment, List<BibleChapter> items, BibleHandler handler) {
        return new BibleChapterAdapter(listFragment, items, handler);
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.bible_chapter_row;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after the base view is built, using the name BibleBookFragment stored in the
        // handler when the book was picked.
        setTitle(this.handler.bookDisplayName);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BibleChapter chapter = this.items.get(position);
        this.handler.chapter = chapter.chapterId;
        this.handler.shouldReloadBibleText = true;
        // Finishing the activity also closes the book list, because BibleBookFragment showed this
        // fragment in that same activity.
        getActivity().finish();
    }
}
