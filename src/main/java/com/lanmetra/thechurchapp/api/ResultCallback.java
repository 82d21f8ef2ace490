/*
 * Callbacks for a request: an error, a response string, or a toggle outcome.
 */
package com.lanmetra.thechurchapp.api;

public interface ResultCallback {
    void onError(Exception error);
    void onResult(String response);
    void onToggle(boolean success);
}
