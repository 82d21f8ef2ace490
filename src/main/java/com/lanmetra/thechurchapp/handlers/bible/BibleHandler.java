/*
 * Holds the Bible reader's shared state (language, version, book, chapter, display name, extra
 * parameters and a reload flag), which the Bible fragments read and write. It parses the
 * colon-separated addresses raised by the reader page into that state and builds the display
 * title. It also creates a single BibleFragment bound to itself on first request. Clicking the
 * action bar title opens a BibleTabHandler in a new activity started from that fragment's
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

import java.net.URLDecoder;

public class BibleHandler extends NavigationHandler {
    private static final String TAG = "BibleHandler";

    // fcbhbible:newchapter:$(bookTitle("$bookCode")):$chapterCode
    private static String CHAPTER_FORMAT = "fcbhbible:newchapter:%s:%s";
    private static String URL_FORMAT = "fcbhbible:playlist:%s:%s:%s:%s:%s";

    public String audioDisplayUrl;

    /**
     * Created on the first getFragment call and reused afterwards; onActionItemClicked does
     * nothing while it is still null.
     */
    protected HandlerFragment fragment = null;
    public String organizationId;
    public String language;
    public String version;
    public String organization;
    public String bookDisplayName;
    public String book;
    public String chapter;
    public String parameters;
    /**
     * Raised by the list fragments and by BibleFragment.onCreateView when the text must be loaded.
     * BibleFragment.initializeContent clears it as it starts loading.
     */
    public boolean shouldReloadBibleText = false;

    public BibleHandler() {
        super();
        this.type = HandlerType.Bible;
    }

    /**
     * Blank input leaves chapter unchanged, and so does a blank result of the replacement.
     */
    private void setChapter(String raw_chapter) {
        if (raw_chapter == null || "".equals(raw_chapter.trim())) {
            return;
        }

        String new_chapter = raw_chapter.replaceAll(".*([0-9]*).*", "$0");

        Log.d("Bible", "setChapter: old value: *" + raw_chapter + "* new value: *" + new_chapter + "*");

        if (new_chapter == null || "".equals(new_chapter.trim())) {
            return;
        }

        chapter = new_chapter;
    }

    /**
     * Removes everything up to and including the character after the last "PARAMETERS" marker, so
     * "PARAMETERS=a=1" becomes "a=1". Text without the marker is kept whole, and blank input
     * leaves parameters unchanged.
     */
    private void setParamters(String raw_params) {
        if (raw_params == null || "".equals(raw_params.trim())) {
            return;
        }

        String new_param = raw_params.replaceAll(".*PARAMETERS.", "");

        parameters = new_param;
    }

    /**
     * A null name falls back to the R.string.bible text from the application context.
     */
    private void updateBookDisplayName(String displayName) {
        bookDisplayName = (displayName == null) ? TheChurchApp.getAppContext().getString(R.string.bible) : displayName;
    }

    public void UpdateFromChapter(String raw_url) {
        // For example, "fcbhbible:newchapter:1%20John:3" splits into four parts: part 3, "3", goes
        // to setChapter, and part 2 decodes to "1 John". Parts after the fourth are ignored.
        String[] components = raw_url.split(":");
        String[] format_components = CHAPTER_FORMAT.split(":");
        // A URL with fewer than four colon-separated parts is ignored.
        if (components != null && components.length >= format_components.length) {
            setChapter(components[3]);
            updateBookDisplayName(URLDecoder.decode(components[2]));
        }
    }

    public void UpdateFromPlaylist(String raw_url) {
        UpdateFromUrl(raw_url);
    }

    /**
     * Expects "fcbhbible:playlist:<language>:<version>:<book>:<chapter>:<parameters>"; fewer than
     * seven parts are ignored.
     */
    public void UpdateFromUrl(String raw_url) {
        Log.d("Bible", "UpdateFromUrl: " + raw_url);
        String[] components = raw_url.split(":");
        String[] format_components = URL_FORMAT.split(":");
        // For example, "fcbhbible:playlist:L:V:B:4:PARAMETERS=x" sets language L, version V and
        // book B, passes 4 to setChapter and sets parameters to "x". Parts after the seventh are
        // ignored.
        if (components != null && components.length >= format_components.length) {
            language = components[2];
            version = components[3];
            book = components[4];
            setChapter(components[5]);
            setParamters(components[6]);
        }
    }

    /**
     * Returns text like "Genesis 3" only when both a name and a chapter are known; otherwise it
     * returns the plain R.string.bible text.
     */
    public String getDisplayName() {
        if (bookDisplayName != null && chapter != null) {
            return String.format("%s %s", bookDisplayName, chapter);
        }

        return TheChurchApp.getAppContext().getString(R.string.bible);
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null)
            fragment = new BibleFragment(this);
        return fragment;
    }

    @Override
    public ContentParser getParser() {
        return new BibleXmlParser();
    }

    @Override
    public boolean supportsActionItem(int id) {
        // Only the action bar title is claimed, which matches the single case onActionItemClicked
        // reacts to.
        boolean supported = false;

        switch (id) {
            case R.id.actionbar_title:
                supported = true;
                break;
        }

        return supported;
    }

    @Override
    public boolean onActionItemClicked(int id) {
        boolean handled = false;

        // The fragment supplies the activity to start from, so a click before getFragment has run
        // is reported as unhandled.
        if (id == R.id.actionbar_title && fragment != null) {
            BibleTabHandler handler = new BibleTabHandler(this);
            FragmentHostActivity.showFragmentInNewActivity(handler, fragment.getActivity());
            handled = true;
        }

        return handled;
    }
}
