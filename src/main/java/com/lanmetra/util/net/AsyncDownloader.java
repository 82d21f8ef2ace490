/*
 * Downloads one URL on Android's thread-pool executor, or reads it from a local file or app asset,
 * and hands the result to a DownloadListener on the UI thread. A start method records the options
 * and runs doInBackground, which calls fetch. fetch picks the local or network path; the network
 * path goes through openConnection for manual redirects and an optional POST upload, then through
 * copyStream, which reports progress and stops early once cancel() is set. Failures are stored in
 * the error field instead of thrown. deliverResult reads cancelled, error and outputFile to pick
 * one callback, then resets, so an instance calls back only once.
 */
package com.lanmetra.util.net;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.EventLogger;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncDownloader extends AsyncTask<String, Boolean, byte[]> {
    private DownloadListener listener;
    /**
     * Set by any failing step of the background work and read by deliverResult; a non-null value
     * turns the result into onError.
     */
    private Throwable error = null;
    /**
     * When set, data is written to this file and the byte result is null, which deliverResult
     * reports as onFileSaved.
     */
    private File outputFile = null;
    /**
     * Polled by copyStream and by the redirect loop, so a cancel takes effect between chunks or
     * hops, not at once.
     */
    private boolean cancelled = false;
    /**
     * Non-null makes each request a POST with this body; openConnection clears it after any
     * response other than 307.
     */
    private byte[] uploadBody = null;
    private String contentType = null;

    /**
     * Pairs the connection that answered 200 with the URL it ended on after redirects; subclasses
     * read finalUrl.
     */
    protected class Connection {
        public HttpURLConnection connection;
        public String finalUrl;
    }


    protected AsyncDownloader() {
        reset();
    }

    public AsyncDownloader(DownloadListener downloadListener) {
        reset();
        this.listener = downloadListener;
    }

    /**
     * Copies in 4 KB chunks, flushing and reporting the running total after each one; fileSize is
     * passed on as the total and is -1 when the server sent no Content-Length. Only the input
     * stream is closed here; the caller owns the output.
     */
    private void copyStream(InputStream is, OutputStream os, int fileSize) throws IOException {
        byte[] bytes = new byte[4096];
        long totalRead = 0;
        int read = 0;
        // Ends at end of stream, where read returns -1, or when cancel() was called, which leaves
        // the output partly written.
        while (!cancelled && (read = is.read(bytes)) > 0) {
            os.write(bytes, 0, read);
            os.flush();
            totalRead += read;
            onProgress(totalRead, fileSize);
        }

        is.close();
    }

    private void downloadToFile(String url, File file) throws IOException {
        FileOutputStream os = new FileOutputStream(file);
        downloadTo(url, os);
        os.close();
    }

    private void downloadTo(String url, OutputStream os) throws IOException {
        Connection connection = null;

        try {
            connection = openConnection(url);
        } catch (Exception ex) {
            // Kept rather than thrown, so connection stays null and nothing is copied.
            // openConnection also returns null without throwing for a non-200 status, having set
            // error itself.
            error = ex;
        }

        if (connection != null) {
            try {
                InputStream is = connection.connection.getInputStream();
                int fileSize = connection.connection.getContentLength();
                copyStream(is, os, fileSize);
            } finally {
                // Disconnects whether or not the copy succeeded; an IOException from the copy
                // still reaches fetch.
                connection.connection.disconnect();
            }
        }
    }

    private void writeUpload(HttpURLConnection connection) throws IOException {
        if (uploadBody != null) {
            // Method, streaming length and headers are set before getOutputStream, which connects
            // the request; HttpURLConnection rejects these settings once connected.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(uploadBody.length);
            connection.setRequestProperty("Content-Length", Integer.toString(uploadBody.length));
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(uploadBody.length);

            OutputStream out = connection.getOutputStream();
            out.write(uploadBody);

            out.flush();
            out.close();

            // Logs the whole body decoded with the platform charset.
            EventLogger.logEvent("AsyncHttpDownloader", "Uploaded:" + new String(uploadBody));
        }
    }

    /**
     * Clearing the listener means the instance never calls back again after a delivery; uploadBody
     * and contentType are left as they are.
     */
    private void reset() {
        error = null;
        listener = null;
        outputFile = null;
        cancelled = false;
    }

    private byte[] downloadToBytes(String url) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        downloadTo(url, os);
        return os.toByteArray();
    }

    /**
     * A path that exists on disk is read directly; anything else goes through NetUtil.resolvePath
     * and is opened from the app's assets. available() stands in as the total size for progress.
     * With an output file the data goes there and null is returned, which deliverResult reports as
     * onFileSaved.
     */
    private byte[] loadLocal(String url) throws IOException {
        InputStream is;

        if (FileUtil.fileExists(url)) {
            is = new FileInputStream(url);
        } else {
            url = NetUtil.resolvePath(url);
            is = TheChurchApp.getInstance().getAssets().open(url);
        }

        byte[] bytes = null;

        if (outputFile != null) {
            FileOutputStream os = new FileOutputStream(outputFile);
            copyStream(is, os, is.available());
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream(is.available());
            copyStream(is, os, is.available());
            bytes = os.toByteArray();
            os.close();
        }

        return bytes;
    }

    public AsyncDownloader start(String url) {
        return startToPath(url, null);
    }

    /**
     * A non-null path switches the result from bytes to a file. THREAD_POOL_EXECUTOR lets several
     * downloaders run in parallel; as with any AsyncTask, an instance can be started only once.
     */
    public AsyncDownloader startToPath(String url, String path) {
        if (path != null)
            outputFile = new File(path);

        super.executeOnExecutor(THREAD_POOL_EXECUTOR, url);

        return this;
    }

    public AsyncDownloader startWithBody(String url, String path, PostBody body) {
        // A null body keeps the current upload fields, which are null on a new instance, so the
        // request stays a GET.
        if (body != null) {
            uploadBody = body.body;
            contentType = body.contentType;
        }
        return startToPath(url, path);
    }

    /**
     * Only sets the flag; the background work sees it at the next chunk or redirect, and the
     * listener then gets onCancelled.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * copyStream calls this directly on the background thread, not through publishProgress, so
     * listeners get progress off the UI thread.
     */
    public void onProgress(long current, long total) {
        if (listener != null) {
            listener.onProgress(current, total);
        }
    }

    protected void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setError(Throwable throwable) {
        this.error = throwable;
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        deliverResult(bytes);
    }

    /**
     * Checks are made in priority order: cancel, then error, then saved file, then data. A result
     * of zero bytes with no output file is delivered as an empty success.
     */
    protected void deliverResult(byte[] bytes) {
        if (listener != null) {
            if (this.cancelled) {
                listener.onCancelled();
            } else if (this.error != null) {
                Exception ex = new Exception(this.error);
                listener.onError(ex);
            } else if (outputFile != null && bytes == null) {
                listener.onFileSaved();
            } else if (bytes != null) {
                listener.onSuccess(bytes);
            }
        }

        reset();
    }

    /**
     * Runs on the background thread. Local files and offline URLs go through loadLocal; other URLs
     * are downloaded into memory or to outputFile. Each exception, and an OutOfMemoryError from a
     * large in-memory body, is stored in error; the return value is null unless data was read into
     * memory.
     */
    protected byte[] fetch(String... params) {
        byte[] bytes = null;
        try {
            String url = params[0];

            if (FileUtil.fileExists(url) || NetUtil.isOfflineUrl(url)) {
                bytes = loadLocal(url);
            } else {
                if (outputFile == null) {
                    bytes = downloadToBytes(url);
                } else {
                    downloadToFile(url, outputFile);
                }
            }
        } catch (OutOfMemoryError ex) {
            this.error = ex;
        } catch (Exception ex) {
            this.error = ex;
        }

        return bytes;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        return fetch(params);
    }

    /**
     * Follows 301, 302 and 303 redirects by hand so each hop gets the app headers. It returns null
     * and records an error for any final status other than 200.
     */
    protected Connection openConnection(String url) throws IOException {
        Connection connectionInfo = null;
        URL urlObj = new URL(url);

        HttpURLConnection conn = null;

        int responseCode;
        do {
            Log.d("AsyncHttpDownloader", "Trying to download:" + urlObj.toString());

            // Disconnects the previous hop's connection before the next one opens; on the first
            // pass conn is null.
            NetworkUtil.disconnectLater(conn);

            conn = (HttpURLConnection) urlObj.openConnection();

            NetworkUtil.applyHeaders(conn);

            // This loop follows redirects itself, so each hop gets the app headers and, for 307,
            // the upload.
            conn.setInstanceFollowRedirects(false);

            if (uploadBody != null) {
                writeUpload(conn);
            }

            responseCode = conn.getResponseCode();

            // Location is read on every response, so a non-redirect response that carries one
            // still changes urlObj and thus finalUrl.
            String location = conn.getHeaderField("Location");

            if (location != null) {
                Log.d("AsyncHttpDownloader", "Found redirect URL: " + location);

                location = location.replaceAll(" ", "%20");
                location = location.replaceAll("feed://", "http://");

                urlObj = new URL(urlObj, location);
            }

            // only a 307 redirect repeats the upload; any other response drops it
            if (responseCode != 307) {
                uploadBody = null;
                contentType = null;
            }

        } while (!cancelled && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER));

        if (responseCode == HttpURLConnection.HTTP_OK) {
            connectionInfo = new Connection();
            connectionInfo.connection = conn;
            connectionInfo.finalUrl = urlObj.toString();
        } else if (conn != null) {
            error = new IOException("HTTP " + responseCode);
            NetworkUtil.disconnectLater(conn);
        }

        return connectionInfo;
    }
}
