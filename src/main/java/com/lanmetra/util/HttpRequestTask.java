/*
 * Runs one HTTP request off the main thread and reports the outcome to an EventListener under a
 * caller-chosen key. The caller passes the request as the first execute argument; doInBackground
 * sends it with a new DefaultHttpClient and wraps a 200 response in a QueryResponse. onPostExecute
 * then calls onEvent(key) when there is no result, or onEventWithData(key, result) when there is
 * one.
 */
package com.lanmetra.util;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides a generic HTTP request task.
 */
public class HttpRequestTask extends AsyncTask<Object, Integer, Object> {
    /**
     * Taken from the first execute argument when the background step starts.
     */
    private HttpRequestBase request;
    private EventListener listener;
    private String key;

    public HttpRequestTask() {
    }

    public HttpRequestTask(String key, EventListener listener) {
        super();
        this.listener = listener;
        // The key is echoed back unchanged in both listener callbacks, so one listener can tell
        // several tasks apart.
        this.key = key;
    }

    private EventListener getCallback() {
        return listener;
    }

    protected void reportProgress(Integer... progress) {

    }

    @Override
    protected Object doInBackground(Object... params) {
        Object result = null;
        // The first argument must be an HttpRequestBase, or this cast throws ClassCastException.
        this.request = (HttpRequestBase) params[0];
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            // Only status 200 yields a result; any other status, a null response or an IOException
            // leaves result null, and the listener then gets onEvent.
            if (response != null && NetworkUtil.hasStatus(response, HttpStatus.SC_OK)) {
                result = new QueryResponse(response);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Runs on the UI thread after doInBackground and picks the listener method by whether a result
     * exists.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            getCallback().onEvent(key);
        } else {
            getCallback().onEventWithData(key, result);
        }
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        // Forwards to reportProgress, which does nothing as written.
        this.reportProgress(values);
    }

}
