/*
 * Resolves a URL to the address it finally answers from and gives it to a UriListener as a Uri.
 * Offline URLs and rtsp URLs come back unchanged; others go through openConnection's redirect loop
 * and the final URL is delivered. Errors, non-200 results and cancellation each give the listener
 * null.
 */
package com.lanmetra.util.net;

import android.net.Uri;
import android.util.Log;

import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;

/**
 * Makes an http request to and returns the final uri as a string.
 */
public class UriResolver extends AsyncDownloader {
    private UriListener listener;

    public UriResolver(UriListener listener) {
        this.listener = listener;

        super.setListener(new DownloadListener() {
            @Override
            public void onError(Exception ex) {
                deliver(null);
            }

            @Override
            public void onSuccess(byte[] data) {
                Uri uri = null;

                if (data != null)
                    uri = Uri.parse(new String(data));

                deliver(uri);
            }

            @Override
            public void onCancelled() {
                deliver(null);
            }
        });
    }

    private void deliver(Uri uri) {
        if (listener != null) {
            listener.onResolved(uri);
        }
    }

    @Override
    protected byte[] fetch(String... params) {
        Connection connection = null;

        byte[] result = null;
        String url = params[0];

        // Offline and rtsp URLs are returned as they are, without any request.
        if (NetUtil.isOfflineUrl(url)) {
            result = url.getBytes();
        } else {

            Uri uri = Uri.parse(url);

            if (uri != null && "rtsp".equals(uri.getScheme())) {
                result = url.getBytes();
            } else {
                try {
                    connection = openConnection(url);

                    if (connection != null) {
                        Log.i("HttpRedirectResolver", "Redirect resolved to: " + connection.finalUrl);

                        // Only the URL is needed, so the body is never read and the connection is
                        // dropped in finally.
                        result = connection.finalUrl.getBytes();
                    }
                } catch (Exception ex) {
                    setError(ex);
                } finally {
                    if (connection != null) {
                        NetworkUtil.disconnectLater(connection.connection);
                    }
                }
            }
        }

        return result;
    }

}
