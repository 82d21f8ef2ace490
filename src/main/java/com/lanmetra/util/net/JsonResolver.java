/*
 * Requests a URL through openConnection, following redirects, and hands the final response's
 * header fields, not its body, to a MapListener. fetch turns the headers into JSON on the
 * background thread, and the success callback parses them back on the UI thread into a
 * case-insensitive TreeMap. On error the listener gets null; a cancel gives no callback, as only
 * onError and onSuccess are overridden.
 */
package com.lanmetra.util.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

public class JsonResolver extends AsyncDownloader {
    private MapListener listener;
    private Gson gson = null;
    private Type mapType = null;

    public JsonResolver(MapListener listener) {

        mapType = new TypeToken<Map<String, List<String>>>() {
        }.getType();

        // The instance creator makes Gson build this map type as a TreeMap ordered by
        // CASE_INSENSITIVE_ORDER, so "content-type" finds "Content-Type".
        gson = new GsonBuilder()
                .registerTypeAdapter(mapType, new InstanceCreator() {
                    public Map<String, List<String>> createInstance(Type type) {
                        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // header names are case-insensitive
                    }
                })
                .create();

        this.listener = listener;

        super.setListener(new DownloadListener() {
            @Override
            public void onError(Exception ex) {
                deliver(null);
            }

            @Override
            public void onSuccess(byte[] data) {
                Map<String, List<String>> map = null;

                if (data != null) {
                    String json = new String(data);

                    map = gson.fromJson(json, mapType);
                }

                deliver(map);
            }
        });
    }

    private void deliver(Map<String, List<String>> map) {
        if (listener != null) {
            listener.onResult(map);
        }
    }

    @Override
    protected byte[] fetch(String... params) {
        Connection connection = null;

        Map<String, List<String>> map = null;

        String url = params[0];

        try {
            connection = openConnection(url);

            if (connection != null) {
                // Only the headers are read; the response body is never opened.
                map = connection.connection.getHeaderFields();
            }
        } catch (Exception ex) {
            setError(ex);
        } finally {
            if (connection != null) {
                NetworkUtil.disconnectLater(connection.connection);
            }
        }

        // Returns JSON even when the request failed; a recorded error makes deliverResult call
        // onError, which ignores these bytes.
        return gson.toJson(map).getBytes();
    }
}
