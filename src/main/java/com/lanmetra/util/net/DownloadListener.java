/*
 * Empty default callbacks for AsyncDownloader events; subclasses override only those they need.
 */
package com.lanmetra.util.net;

public class DownloadListener {
    public void onFileSaved() {

    }

    public void onProgress(long current, long total) {

    }

    public void onError(Exception error) {

    }

    public void onSuccess(byte[] bytes) {

    }

    public void onCancelled() {
    }
}
