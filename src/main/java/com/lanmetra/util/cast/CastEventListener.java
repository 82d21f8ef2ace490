/*
 * Callbacks through which a cast session listener reports casting on or off, error-dialog choices
 * and player-state changes.
 */
package com.lanmetra.util.cast;

public interface CastEventListener {
    public void onCastEnabled(boolean enabled);

    void onCastErrorRetryClicked();

    void onCastErrorCancelClicked();

    boolean onCastErrorWillShowDialog();

    public void onCastPlaybackStateUpdated(int state, boolean hasChanged);
}
