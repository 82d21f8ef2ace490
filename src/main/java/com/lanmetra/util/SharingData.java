/*
 * Holds the text to share (a default body, a default URL and an HTML body) and moves it between a
 * ShareHandler, an XML string and an ACTION_SEND Intent. serialize writes each field URL-encoded
 * inside its own element, and deserialize reads it back with android.sax listeners that URL-decode
 * each element's text, so the two work as a pair. applyShareHandler fills fields according to the
 * handler's style, and createShareIntent joins them into the intent's extras.
 */
package com.lanmetra.util;

import android.content.Intent;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class SharingData
{
    private String defaultBody = null;
    private String defaultUrl = null;
    private String htmlBody = null;


    // parsing helpers

    public static SharingData deserialize(String sharingDataXml)
    {
        // The listeners fill this instance as each element closes, and elements missing from the
        // XML leave their field null. Any parse failure returns null instead of a partly filled
        // object.
        final SharingData data = new SharingData();
        RootElement root = new RootElement("sharingData");
        root.getChild("defaultBody").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // Decoding undoes the encoding serialize applies, so "Hi+%26+bye" comes back as
                // "Hi & bye".
                data.setDefaultBody(URLDecoder.decode(body));
            }
        });

        root.getChild("defaultUrl").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                data.setDefaultUrl(URLDecoder.decode(body));
            }
        });

        root.getChild("htmlBody").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                data.setHtmlBody(URLDecoder.decode(body));
            }
        });

        try
        {
            Xml.parse(sharingDataXml, root.getContentHandler());
        }
        catch (Exception e)
        {
            Log.d("SharingData", "Deserialize Error: " + e);
            return null;
        }

        return data;
    }

    /**
     * The getters turn null into "", so null fields are written as empty elements and read back as
     * empty strings, not null. URL-encoding also escapes <, > and &, so the text cannot break the
     * XML.
     */
    public static String serialize(SharingData data)
    {
        StringBuffer s = new StringBuffer();
        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        s.append("<").append("sharingData").append(">");
        s.append("<defaultBody>").append(URLEncoder.encode(data.getDefaultBody())).append("</defaultBody>");
        s.append("<defaultUrl>").append(URLEncoder.encode(data.getDefaultUrl())).append("</defaultUrl>");
        s.append("<htmlBody>").append(URLEncoder.encode(data.getHtmlBody())).append("</htmlBody>");
        s.append("</").append("sharingData").append(">");
        return s.toString();
    }


    // public helpers

    public void applyShareHandler(ShareHandler shareHandler)
    {
        // DEFAULT_SHARE sets the URL and plain body, HTML_SHARE sets only the HTML body, and any
        // other style changes nothing. Fields already set stay unless overwritten.
        if (shareHandler.getStyle() == ShareHandler.ShareStyle.DEFAULT_SHARE)
        {
            defaultUrl = shareHandler.getFeedSource();
            defaultBody = shareHandler.body;
        }
        else if (shareHandler.getStyle() == ShareHandler.ShareStyle.HTML_SHARE)
        {
            htmlBody = shareHandler.body;
        }
    }

    /**
     * Only the default body and URL count; an HTML body on its own gives false.
     */
    public boolean hasContent()
    {
        return (StringUtils.hasText(defaultBody) || StringUtils.hasText(defaultUrl));
    }

    public Intent createShareIntent()
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String body = null;

        boolean hasDefaultBody = StringUtils.hasText(defaultBody);
        boolean hasDefaultUrl = StringUtils.hasText(defaultUrl);
        if (hasDefaultBody && hasDefaultUrl)
        {
            body = String.format("%s %s", defaultBody, defaultUrl);
        }
        else if (hasDefaultBody)
        {
            body = defaultBody;
        }
        else if (hasDefaultUrl)
        {
            body = defaultUrl;
        }

        shareIntent.setType("text/plain");
        if (body != null) shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // EXTRA_HTML_TEXT is added only from API 16 (Jelly Bean) on; the MIME type stays
        // text/plain either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && StringUtils.hasText(htmlBody))
        {
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        }

        return shareIntent;
    }


    // getters/setters

    public void setDefaultBody(String defaultBody)
    {
        this.defaultBody = defaultBody;
    }

    /**
     * The getters never return null, which serialize relies on; the setters store the value as
     * given.
     */
    public String getDefaultBody()
    {
        return (defaultBody != null) ? defaultBody : "";
    }

    public void setDefaultUrl(String defaultUrl)
    {
        this.defaultUrl = defaultUrl;
    }

    public String getDefaultUrl()
    {
        return (defaultUrl != null) ? defaultUrl : "";
    }

    public void setHtmlBody(String htmlBody)
    {
        this.htmlBody = htmlBody;
    }

    public String getHtmlBody()
    {
        return (htmlBody != null) ? htmlBody : "";
    }
}
