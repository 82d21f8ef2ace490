/*
 * A browser handler whose constructor fixes the ExternalBrowser type and external style, so it
 * always yields a VIEW intent; its content URI comes from getFeedUri rather than the contentUrl
 * field.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class ExternalBrowserHandler extends BrowserHandler {
    private static final String TAG = "ExternalBrowserHandler";

    public ExternalBrowserHandler() {
        super();
        this.type = HandlerType.ExternalBrowser;
        this.style = BrowserHandler.BrowserStyle.External;
    }

    @Override
    public Uri getContentUri() {
        return this.getFeedUri();
    }
}
