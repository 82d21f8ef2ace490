/*
 * A browser handler whose constructor fixes the InternalBrowser type and internal style, so it
 * opens inside BrowserFragment; its content URI comes from getFeedUri rather than the contentUrl
 * field.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class InternalBrowserHandler extends BrowserHandler {
    private static final String TAG = "InternalBrowserHandler";

    public InternalBrowserHandler() {
        super();
        this.type = HandlerType.InternalBrowser;
        this.style = BrowserHandler.BrowserStyle.Internal;
    }

    @Override
    public Uri getContentUri() {
        return this.getFeedUri();
    }
}
