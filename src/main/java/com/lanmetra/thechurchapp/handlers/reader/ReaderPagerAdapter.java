/*
 * Builds one page per table row, each holding a ReaderWebView over a spinner. A page whose handler
 * already has its data loads the content URL at once. Otherwise the row's feed is fetched through
 * LanmetraApi, parsed into the row's handler, and then loaded. Each failure path shows an error
 * layout over the page. Callbacks to the ContentDelegate are filtered to the row at the handler's
 * selectedIndex, so pages built in the background for neighbouring rows do not change the title,
 * menu or bars.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.ViewUtil;

/**
 * PagerAdapter class responsible for creating and initializing WebView for each item in ReaderFragment
 */
public class ReaderPagerAdapter extends PagerAdapter
{
    private Context context = null;
    private ReaderHandler readerHandler = null;
    private ContentDelegate contentDelegate = null;

    public ReaderPagerAdapter(Context context, ReaderHandler readerHandler)
    {
        this.context = context;
        this.readerHandler = readerHandler;
    }

    private WebViewClient createWebViewClient()
    {
        return new WebViewClient() //NOSONAR
        {
            // Each page gets its own client, so this flag belongs to one WebView: it is false
            // until that page's first load finishes.
            private boolean pageLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (!pageLoaded)
                {
                    pageLoaded = true;

                    ProgressBar progressBar = (ProgressBar)((ViewGroup)view.getParent()).findViewById(R.id.reader_spinner_large);
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Runs once per page, so later loads in the same WebView do not raise
                    // onPageReady again.
                    notifyPageFinished(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Before the first load finishes, navigation stays in the WebView (returns false),
                // so redirects of the initial page still work. After that, every link is sent to
                // an external app with ACTION_VIEW and the WebView does not follow it. If no app
                // can open it, this is logged only.
                if (pageLoaded)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Log.e("ReaderItemContentAdapter", "No activity for link: " + ex.toString());
                    }
                }

                return pageLoaded;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Errors after the page has loaded, e.g. from a sub-resource, leave the shown
                // content in place.
                if (!pageLoaded)
                {
                    showErrorView((ViewGroup)view.getParent());
                }
            }
        };
    }

    private FeedListener createFeedListener(final TableRow row, final WebView webView)
    {
        return new FeedListener()
        {
            @Override
            public void FeedLoaded(String jsonText)
            {
                try
                {
                    // On success the handler is marked complete before loading, so a page rebuilt
                    // later takes the direct load path and does not fetch again. Exceptions thrown
                    // by loadContent are also caught below and shown as an error.
                    if (row.getHandler().parseJson(jsonText))
                    {
                        row.getHandler().dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
                        loadContent(row, webView);
                    }
                    else
                    {
                        showErrorView((ViewGroup)webView.getParent());
                        FeedLoadError(new Exception());
                    }
                }
                catch (Exception ex)
                {
                    showErrorView((ViewGroup)webView.getParent());
                    FeedLoadError(ex);
                }
            }

            @Override
            public void FeedLoadError(Exception exception)
            {
                // Marks the row failed so a later instantiateItem starts a new fetch, since only
                // DOWNLOAD_COMPLETE skips the fetch.
                row.getHandler().dataState = ActionHandler.DataState.DOWNLOAD_FAILED;
                showErrorView((ViewGroup)webView.getParent());
                exception.printStackTrace();
                Log.e("ReaderItemContentAdapter", "Feed Load Error: " + exception.toString());
            }
        };
    }

    private void showErrorView(ViewGroup root)
    {
        ProgressBar progressBar = (ProgressBar)root.findViewById(R.id.reader_spinner_large);
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }

        // The error layout fills the page and is added as the last child, so it sits on top of the
        // WebView and hides it.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View errorLayout = ViewUtil.inflateLayout(R.layout.error, null, context);
        errorLayout.setLayoutParams(lp);
        ErrorFragment.showErrorContent(errorLayout, 0, R.string.error_default_title, R.string.error_default_text);
        root.addView(errorLayout);
    }

    private void notifyRowSelected(TableRow row)
    {
        if (contentDelegate != null)
        {
            // Only the row at selectedIndex reaches the delegate. A row that is not in the list
            // gets -1 and is ignored while a row is selected.
            int index = readerHandler.tableRows.indexOf(row);
            if (index == readerHandler.selectedIndex)
            {
                contentDelegate.onRowSelected(row);
            }
        }
    }

    /**
     * Lets the delegate know that the WebView page is ready to be displayed
     */
    private void notifyPageFinished(String url)
    {
        if (contentDelegate != null)
        {
            // Uses the selected row, not the page that finished, and needs an exact match with its
            // content URL; a neighbouring page that finishes loading therefore does not hide the
            // bars.
            BrowserContentHandler browserContentHandler = (BrowserContentHandler)readerHandler.tableRows.get(readerHandler.selectedIndex).getHandler();
            if (browserContentHandler != null && browserContentHandler.hasData() && browserContentHandler.getContentUrl() != null && browserContentHandler.getContentUrl().toExternalForm().equals(url))
            {
                contentDelegate.onPageReady();
            }
        }
    }

    private void loadContent(TableRow row, WebView webView)
    {
        BrowserContentHandler contentHandler = (BrowserContentHandler)row.getHandler();
        if (contentHandler.hasData() && contentHandler.getContentUrl() != null)
        {
            // Sends the headers from NetworkUtil with the request.
            webView.loadUrl(contentHandler.getContentUrl().toExternalForm(), NetworkUtil.getHeaders());
        }

        // Called even when there is no URL to load, so the selected row's title and share data are
        // still applied.
        notifyRowSelected(row);
    }

    public void setContentDelegate(ContentDelegate contentDelegate)
    {
        this.contentDelegate = contentDelegate;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager)container).removeView((ViewGroup)object);
    }

    @Override
    public int getCount()
    {
        return readerHandler.tableRows.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ViewGroup viewGroup = (ViewGroup)ViewUtil.inflateLayout(R.layout.reader_post_item_content, null, context);
        ((ViewPager)container).addView(viewGroup, 0);
        ReaderWebView webView = (ReaderWebView)viewGroup.findViewById(R.id.reader_webview);
        webView.setWebViewClient(createWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setItemContentDelegate(contentDelegate);

        TableRow row = this.readerHandler.tableRows.get(position);
        BrowserContentHandler browserContentHandler = (BrowserContentHandler)row.getHandler();

        // The four cases below are: no handler and no content URL each show an error at once; a
        // completed download loads directly; any other state fetches the feed first.
        if (browserContentHandler == null)
        {
            showErrorView(viewGroup);
        }
        else if (browserContentHandler.getContentUrl() == null)
        {
            browserContentHandler.dataState = ActionHandler.DataState.DOWNLOAD_FAILED;
            showErrorView(viewGroup);
        }
        else if (browserContentHandler.dataState == ActionHandler.DataState.DOWNLOAD_COMPLETE)
        {
            loadContent(row, webView);
        }
        else
        {
            // Marked before the request; a page rebuilt meanwhile fetches again so that its own
            // WebView receives the content.
            browserContentHandler.dataState = ActionHandler.DataState.DOWNLOADING;

            LanmetraApi api = LanmetraApi.getInstance();
            FeedListener feedListener = createFeedListener(row, webView);

            api.loadFeed(browserContentHandler.getFeedSource(), browserContentHandler.getHandlerName(), feedListener);
        }

        return viewGroup;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The page key returned by instantiateItem is the page's root view itself.
        return view == (ViewGroup)object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // The ViewPager calls this often and not only on a page change; notifyRowSelected passes
        // only the selected row, and the fragment refreshes the menu only when the sharing data
        // changes.
        TableRow row = this.readerHandler.tableRows.get(position);
        notifyRowSelected(row);
    }

    /**
     * Implemented by ReaderFragment. It is given to this adapter and to each ReaderWebView, so
     * page loading and in-page touches both reach the fragment.
     */
    public interface ContentDelegate
    {
        void onRowSelected(TableRow row);
        void onPageReady();

        void onActionBarToggled(boolean currentVisibility);
        void onMenuButtonShown();
        void onContentTapped();
    }
}
