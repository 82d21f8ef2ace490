package com.lanmetra.thechurchapp.handlers.sharing;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;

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

    /**
     * Sharing leaves the app: the share sheet with this handler's text, as the app menu's share button builds it.
     */
    @Override
    public Intent getIntent(Context context) {
        SharingData data = new SharingData();
        data.applyShareHandler(this);
        // HTML text may only be shared beside its plain text.
        if (style == ShareStyle.HTML_SHARE && body != null)
            data.setDefaultBody(Html.fromHtml(body).toString().trim());
        return Intent.createChooser(data.createShareIntent(), "Share via");
    }

}
