/*
 * Gathers HTTP helpers around one static list of headers: addHeader and setHeader fill it, and
 * getHeaders, applyHeaders and addHeadersTo read it to build a map, set request properties or
 * append request parameters. The file also holds URL-component encoding, reading of a response
 * body as UTF-8 text, a deferred disconnect tied to the calling thread's Looper, and checks for
 * custom URI schemes.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class NetworkUtil
{
    public static String getExtension(Uri uri)
    {
        // The file extension of the URI path, or null for a null URI.
        return (uri == null) ? null : FileUtil.getExtension(uri.getPath());
    }

    /**
     * Starts from URLEncoder's form encoding, then rewrites it to plain percent-encoding: "*"
     * becomes %2A, "+" becomes %20 and %7E turns back into "~". For "a b*~" that gives "a+b*%7E",
     * then "a%20b%2A~".
     */
    public static String encodeUrlComponent(String s)
    {
        String encoded = null;
        try
        {
            encoded = URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        StringBuilder sbuf = new StringBuilder(encoded.length());
        for (int i = 0; i < encoded.length(); i++)
        {
            char ch = encoded.charAt(i);
            if (ch == '*')
            {
                sbuf.append("%2A");
            }
            else if (ch == '+')
            {
                sbuf.append("%20");
            }
            else if (ch == '%' && i + 1 < encoded.length() && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E')
            {
                sbuf.append('~');
                i += 2;
            }
            else
            {
                sbuf.append(ch);
            }
        }

        return sbuf.toString();
    }

    /**
     * Reads the entity line by line and appends "\n" after each line, so the result always ends in
     * a newline and CRLF endings come back as LF. An IOException is logged and gives null.
     */
    public static String readBody(HttpResponse response)
    {
        BufferedReader r;
        try
        {
            r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null)
            {
                total.append(line).append("\n");
            }

            return total.toString();
        }
        catch (IOException e)
        {
            Log.e("NetworkUtil", e.toString());
        }

        return null;
    }

    /**
     * Shared by every caller in the process. The list keeps insertion order, and names can repeat
     * when addHeader is called directly.
     */
    private static List<Header> headers = new LinkedList<>();

    /**
     * Returns null rather than an empty map when no headers are held; when two headers share a
     * name, the later value wins.
     */
    public static Map<String, String> getHeaders()
    {
        Map<String, String> dict = null;

        if (headers != null && headers.size() > 0)
        {
            dict = new HashMap<>();
            for (Header header : headers)
            {
                dict.put(header.getName(), header.getValue());
            }
        }

        return dict;
    }

    /**
     * Posts the disconnect to this thread's Looper, or disconnects at once if the thread has none.
     * The posted task then quits that Looper unless it is the main Looper.
     */
    public static void disconnectLater(final HttpURLConnection connection)
    {
        // A Handler needs a Looper on the current thread
        if (Looper.myLooper() == null)
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            return;
        }

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (connection != null)
                {
                    connection.disconnect();
                }

                // The main Looper is never quit. A worker Looper is quit so that the thread
                // running Looper.loop() can return after the disconnect.
                if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper())
                {
                    Looper.myLooper().quit();
                }
            }
        });
    }

    /**
     * Each header becomes a request property and replaces any earlier value of the same name; this
     * must happen before the connection connects.
     */
    public static void applyHeaders(URLConnection connection)
    {
        if (connection != null && headers != null)
        {
            for (Header header : headers)
            {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
    }

    /**
     * Appends every shared header as a name/value pair, then always adds a "connectivity" pair
     * from NetUtil.getConnectionDescription(); params must not be null.
     */
    public static void addHeadersTo(List<Pair<String, String>> params)
    {
        for (Header header : headers)
        {
            params.add(Pair.create(header.getName(), header.getValue()));
        }

        String status = NetUtil.getConnectionDescription();
        params.add(Pair.create("connectivity", status));
    }

    public static void addHeader(Header header)
    {
        headers.add(header);
    }

    /**
     * A null response gives false instead of throwing.
     */
    public static boolean hasStatus(HttpResponse response, int status)
    {
        return (response != null && response.getStatusLine().getStatusCode() == status);
    }

    /**
     * Removes the first header with the same name, then appends the new one at the end of the
     * list. The break right after remove is needed, since going on with the for-each loop after a
     * removal could throw ConcurrentModificationException. A null header is ignored.
     */
    public static void setHeader(Header header)
    {
        if (headers != null && header != null)
        {
            for (Header h : headers)
            {
                if (h.getName().equals(header.getName()))
                {
                    headers.remove(h);
                    break;
                }
            }

            addHeader(header);
        }
    }

    // sapsg2hmj uri
    public static boolean isSapsg2hmjUri(Uri uri)
    {
        // Both the scheme and the host must match exactly; isSapUri and isSapSchemeUri below give
        // the same answer.
        return (uri != null && "sapsg2hmj".equals(uri.getScheme()) && "sap".equals(uri.getHost()));
    }

    public static boolean isSapUri(Uri uri) { return isSapsg2hmjUri(uri); }

    public static boolean isSapSchemeUri(Uri uri) { return isSapsg2hmjUri(uri); }

    public static boolean isAppSchemeUri(Uri uri) { return isLanmetraUri(uri); }

    // lanmetra uri
    public static boolean isLanmetraUri(Uri uri)
    {
        // isAppSchemeUri delegates here; both scheme and host must match.
        return (uri != null && "lanmetra".equals(uri.getScheme()) && "sap".equals(uri.getHost()));
    }
}
