package com.lanmetra.thechurchapp.handlers.sharing;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Carries the text to share. Only body and htmlBody are marked for Gson; the style is set once, in
 * the constructor.
 */
public class ShareHandler extends NavigationHandler {

    @Expose
    public String body;

    @Expose
    public String htmlBody;

    public ShareHandler(ShareStyle style) {
        this.style = style;
    }

    public enum ShareStyle {
        DEFAULT_SHARE,
        HTML_SHARE
    }

    private ShareStyle style;

    public ShareStyle getStyle() {
        return style;
    }

}
