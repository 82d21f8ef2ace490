/*
 * Shows the Bible text in a WebView and keeps the shared BibleHandler in step with it.
 * initializeContent loads the page for the handler's language, version, book and chapter when the
 * reload flag is set. When a page finishes, a script is run that navigates to a new-chapter
 * address. The WebViewClient intercepts new-chapter and playlist addresses instead of loading
 * them. A new-chapter address updates the handler and the action bar title, while a playlist
 * address updates the handler and passes an audio playlist URL to NavigationHandler.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.ActionBarTitleListener;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

public class BibleFragment extends HandlerFragment {
    private static String autoUrlFormat = "http://audio-bible.example/bible/auto/%s/%s/%s/%s";
    private static String playlistUrlFormat = "http://audio-bible.example/bible/playlist/%s/%s/%s.xml?playlist=true";
    private static String newChapterPrefix = "fcbhbible:newchapter:";
    private static String playlistPrefix = "fcbhbible:playlist:";
    /**
     * Loaded through loadUrl after each page finishes. It calls the page's bookTitle function with
     * the book id, then navigates to a new-chapter address that shouldOverrideUrlLoading catches.
     * Both inserted values pass through escapeJsString first.
     */
    private static String titleScriptFormat = "javascript:document.location = 'fcbhbible:newchapter:' + bookTitle(\"%s\") + ':%s'";

    private WebView webView;
    /**
     * Set by onTabActive, so that among tabbed fragments only the visible one changes the action
     * bar title.
     */
    private boolean tabActive = false;
    protected BibleHandler handler;

    public BibleFragment() {
    }

    public BibleFragment(BibleHandler handler) {
        super(handler);
        this.handler = handler;
    }

    /**
     * Returns true for the two custom prefixes so the WebView does not try to load them. Any other
     * address, including ordinary links, returns false and loads normally.
     */
    private Boolean handleLocationChange(final String location) {
        Log.d("BibleActivity", "WebView location changed to " + location);

        if (location.startsWith(newChapterPrefix)) {
            this.onNewChapter(location);
            return true;
        } else if (location.startsWith(playlistPrefix)) {
            this.onPlaylist(location);
            return true;
        }

        return false;
    }

    /**
     * Needs the view from onCreateView, since findViewById looks up the WebView there. JavaScript
     * must be enabled for the title script to run.
     */
    private void initWebView() {
        this.webView = (WebView) findViewById(R.id.bible_webview);

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        this.webView.setWebViewClient(createWebViewClient());
    }

    private WebViewClient createWebViewClient() {
        final BibleFragment fragment = this;

        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return fragment.handleLocationChange(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("BibleActivity", "createNewWebViewClient::onPageFinished: " + url);
                // The title script runs before the loading view is swapped for the content.
                fragment.updatePageTitle();
                fragment.showContent();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the content with the error view, including errors on the
                // custom addresses if they are not intercepted.
                fragment.showError();
            }
        };
    }

    private void onNewChapter(String raw_url) {
        this.handler.UpdateFromChapter(raw_url);
        this.updateActionBarTitle();
    }

    private void updateActionBarTitle() {
        // Acts only when the activity can take a title, and then only if this tab is active or the
        // fragment is hosted in a FragmentHostActivity.
        if (getActivity() instanceof ActionBarTitleListener && (this.tabActive || getActivity() instanceof FragmentHostActivity)) {
            Log.d("BibleActivity", "Changing Bible Title to: " + handler.getDisplayName());
            ActionBarTitleListener listener = (ActionBarTitleListener) getActivity();
            listener.setActionBarTitle(handler.getDisplayName());
        }
    }

    /**
     * The playlist URL is built from the language, version and book just parsed from the address.
     * Extra parameters, when present, are added after the URL's existing query string with "&".
     */
    private void onPlaylist(String raw_url) {
        this.handler.UpdateFromPlaylist(raw_url);

        String playlist_url = String.format(playlistUrlFormat, this.handler.language, this.handler.version, this.handler.book);
        if (this.handler.parameters != null && !this.handler.parameters.equals("")) {
            playlist_url += "&" + this.handler.parameters;
        }

        Log.d("BibleActivity", "Playlist url: " + playlist_url);
        // The audio index is zero-based: chapter "3" gives "audio 2", while chapter "0" gives -1
        // and nothing is navigated.
        int index = Integer.parseInt(this.handler.chapter) - 1;
        if (index >= 0) {
            NavigationHandler.navigate("audio " + index, playlist_url, getActivity());
        }
    }

    private void updatePageTitle() {
        String url = String.format(titleScriptFormat, escapeJsString(this.handler.book), escapeJsString(this.handler.chapter));
        Log.d("BibleActivity", "updateTitle: " + url);
        this.webView.loadUrl(url);
    }

    /**
     * Keeps ASCII letters and digits and writes every other char as a backslash-u escape of four
     * hex digits, so a value cannot end the script's string literal. For example, "1 John" becomes
     * "1", then the escape for hex 0020, then "John". A null value is written as the text "null".
     */
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.bible;
    }

    @Override
    public void initializeContent() {
        Log.i("BibleFragment", "initializeContent()");

        if (this.handler == null) {
            return;
        }

        this.updateActionBarTitle();

        // The flag is cleared before loading, so a later call, such as on returning to this tab,
        // reloads only if a list fragment or onCreateView raised the flag again.
        if (this.handler.shouldReloadBibleText) {
            this.handler.shouldReloadBibleText = false;

            showLoading();

            // Errors from building the URL or from loadUrl are caught here and show the error view
            // instead of the loading view.
            try {
                String url = String.format(autoUrlFormat, this.handler.language, this.handler.version, this.handler.book, this.handler.chapter);
                Log.d("BibleFragment", "Bible: " + handler.toString());
                Log.d("BibleFragment", "Bible Content Url: " + url);
                this.webView.loadUrl(url);
            } catch (Exception ex) {
                showError();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setBackgroundResource(getBackgroundResourceId());
        initWebView();

        // A new view holds an empty WebView, so the flag makes the next initializeContent load the
        // text.
        if (this.handler != null) {
            this.handler.shouldReloadBibleText = true;
        }

        return view;
    }

    @Override
    public void onTabActive(boolean isActive) {
        super.onTabActive(isActive);

        this.tabActive = isActive;

        this.updateActionBarTitle();
    }
}
