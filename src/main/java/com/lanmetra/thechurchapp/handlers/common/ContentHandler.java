/*
 * Builds content handlers from a handler name and a feed URL, picking a browser, carousel or
 * showcase subclass by substring match, and rebuilds them from a Parcel. When a handler finishes
 * parsing, onParseCompleted runs the superclass step and then tells the single registered
 * OnContentLoadedListener, passing the handler itself. Restoring from a parcel goes through the
 * same factory, so the restored object is again the subclass named in the parcel.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

public class ContentHandler extends ActionHandler implements Parcelable
{
    public static final String CAROUSEL = "carousel";
    public static final String BROWSER = "browser";
    public static final String SHOWCASE = "showcase";

    /**
     * Reads the "handler" and "url" strings from the JSON; a missing url becomes a null Uri, which
     * makes the other overload return null.
     */
    public static ContentHandler CreateHandler(JsonObject jsonObject)
    {
        String handlerName = StringUtils.getString(jsonObject, "handler");
        String url = StringUtils.getString(jsonObject, "url");
        Uri uri = (url == null) ? null : Uri.parse(url);
        return CreateHandler(handlerName, uri);
    }

    public static ContentHandler CreateHandler(String handlerName, Uri uri)
    {
        // A name and a URI are both required; if either is null the result is null rather than a
        // handler.
        if (handlerName != null && uri != null)
        {
            ContentHandler handler = null;
            // Matching is by substring and in this order, so a name such as "carouselbrowser" gets
            // a browser handler; a name matching none of the three gives null.
            if (handlerName.contains(BROWSER))
            {
                handler = new BrowserContentHandler();
            }
            else if (handlerName.contains(CAROUSEL))
            {
                handler = new CarouselContentHandler();
            }
            else if (handlerName.contains(SHOWCASE))
            {
                handler = new ShowcaseContentHandler();
            }
            if (handler != null)
            {
                // The name is trimmed only when it is stored; the matching above used the
                // untrimmed text.
                handler.handlerName = handlerName.trim();
                handler.feedUri = uri;
            }
            return handler;
        }
        return null;
    }

    /**
     * Only one listener is held; each set call replaces the previous one, and setting null turns
     * notification off.
     */
    private OnContentLoadedListener contentListener = null;

    public interface OnContentLoadedListener
    {
        void onContentLoaded(ContentHandler contentHandler);
    }

    @Override
    protected void onParseCompleted()
    {
        super.onParseCompleted();
        // The superclass step has already run, so the listener sees the handler after parsing is
        // finished.
        if (contentListener != null)
        {
            contentListener.onContentLoaded(this);
        }
    }

    public void setOnContentLoadedListener(OnContentLoadedListener onContentLoadedListener)
    {
        this.contentListener = onContentLoadedListener;
    }

    @Expose
    public String title;

    /*
    ***********************************
    * Parcelable Utilities
    ***********************************
    */

    public static ContentHandler createParceledHandler(Parcel in) {
        // Reads the handler name and then the URL string, so the writer must put them first and in
        // that order; the remaining fields are left to readFromParcel on the new subclass
        // instance.
        String handlerName = in.readString();
        String url = in.readString();

        ContentHandler handler = CreateHandler(handlerName, (url == null) ? null : Uri.parse(url));
        handler.readFromParcel(in);
        return handler;
    }

    public final static Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();

    public static class ContentHandlerCreator implements Creator<ContentHandler>
    {
        @Override
        public ContentHandler createFromParcel(Parcel in)
        {
            return ContentHandler.createParceledHandler(in);
        }

        @Override
        public ContentHandler[] newArray(int size)
        {
            return new ContentHandler[size];
        }
    }
}
