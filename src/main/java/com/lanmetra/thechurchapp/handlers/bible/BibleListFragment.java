/*
 * Base for the Bible book and chapter lists. It downloads JSON from the subclass's URL, parses it
 * with the subclass's parser and binds the result through the subclass's adapter. onCreateView
 * starts a download only when no items are held yet; otherwise it rebinds the kept items and
 * restores the scroll position. An empty download, unreadable text, an empty list and a failed
 * download all end in the error view.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.net.AsyncDownloader;
import com.lanmetra.util.net.DownloadListener;

import java.util.List;

public abstract class BibleListFragment<TItem> extends HandlerListFragment {
    protected static String TAG = "BibleListFragment";

    protected BibleHandler handler;
    /**
     * Stays null until a download parses successfully. Once it is non-null, onCreateView reuses it
     * and does not fetch again.
     */
    protected List<TItem> items = null;

    public BibleListFragment() {
        super();
    }

    /**
     * The cast requires a BibleHandler. The no-argument constructor leaves handler null.
     */
    public BibleListFragment(NavigationHandler handler) {
        super(handler);
        this.handler = (BibleHandler) handler;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.bible_menu_item;
    }

    private void fetchData(String url) {
        Log.i(TAG, "Loading book list: " + url);
        final BibleListFragment<TItem> fragment = this;

        // The download finishes after fetchData has returned, and the listener hands the bytes or
        // the failure back to this fragment. new String decodes with the platform default charset,
        // which is UTF-8 on Android.
        AsyncDownloader downloader = new AsyncDownloader(new DownloadListener() {
            @Override
            public void onSuccess(byte[] content) {
                fragment.onDataReceived(new String(content));
            }

            @Override
            public void onError(Exception ex) {
                fragment.onDataFailed();
            }
        });

        downloader.start(url);
    }

    private void onDataReceived(String rawBooks) {
        if (rawBooks == null || rawBooks.length() <= 0) {
            showError();
            return;
        }

        // The parser returns null for unreadable text and may return an empty list; both lead to
        // showError below.
        this.items = createParser().parse(rawBooks);

        if (this.items == null || this.items.size() <= 0) {
            showError();
            return;
        }

        Log.i(TAG, Integer.toString(this.items.size()) + " items loaded");

        this.showItems();
    }

    private void showItems() {
        // A new adapter is built on each call, because onCreateView calls this again whenever the
        // view is recreated with items already held.
        BibleAdapter<TItem> adapter = createAdapter(this, this.items, this.handler);
        setListAdapter(adapter);
        showContent();
    }

    private void onDataFailed() {
        showError();
    }

    protected abstract BibleParser<TItem> createParser();

    protected abstract BibleAdapter<TItem> createAdapter(HandlerListFragment listFragment, List<TItem> items, BibleHandler handler);

    protected abstract String getUrl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (this.items == null) {
            showLoading();
            fetchData(this.getUrl());
        } else {
            showItems();
            loadScrollPosition();
        }

        return view;
    }
}
