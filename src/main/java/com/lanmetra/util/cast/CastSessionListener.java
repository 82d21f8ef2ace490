/*
 * Bridges Cast session-manager and remote-media-client events to one optional CastEventListener.
 * Session start and resume report casting enabled, and session end or start failure report it
 * disabled. Status updates read the player state through CastUtil and compare it with the last
 * state seen, so the callback learns both the state and whether it changed. Error codes, including
 * those CastUtil.notifyListeners pushes in, can raise a retry/cancel dialog on the current
 * activity, but only when the callback agrees. The listener passes itself to the session's remote
 * media client so that client reports status to it.
 */
package com.lanmetra.util.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;

public class CastSessionListener implements SessionManagerListener<CastSession>, RemoteMediaClient.Listener {

    /********** MEMBERS **********/

    private CastEventListener callback = null;
    /**
     * Starting at UNKNOWN makes the first real state count as a change. For example, a first
     * update of PLAYING gives hasChanged true, and a second PLAYING gives false.
     */
    private int lastPlaybackState = MediaStatus.PLAYER_STATE_UNKNOWN;

    /********** CONSTRUCTOR **********/

    public CastSessionListener() {
    }

    /**
     * A null callback is allowed; each use below checks for it before calling.
     */
    public CastSessionListener(CastEventListener callback) {
        this.callback = callback;
    }

    /**
     * Status update from the remote media client: it reads the current player state and forwards
     * it with a changed/unchanged flag.
     */
    @Override
    public void a() {

        // With no context or no loaded media, it returns without touching lastPlaybackState, so
        // the next real update is compared against the older state.
        if (CastUtil.getCastContext() == null || CastUtil.getMediaInfo() == null)
            return;

        // updatePlayerState also clears CastUtil's saved seek position or its pending media,
        // depending on whether the state is buffering.
        int state = CastUtil.updatePlayerState();

        // Check if this was a state change
        boolean hasChanged = lastPlaybackState != state;
        // The state is stored before the callback runs, so a callback that triggers another update
        // sees this state as the previous one.
        lastPlaybackState = state;

        if (callback != null) {
            this.callback.onCastPlaybackStateUpdated(lastPlaybackState, hasChanged);
        }
    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }

    @Override
    public void d() {

    }

    @Override
    public void e() {

    }

    /**
     * A failed session start reports casting as disabled.
     */
    @Override
    public void b(CastSession session, int error) {
        if (callback != null) {
            callback.onCastEnabled(false);
        }
    }

    /**
     * When the session is ending, it detaches itself from the remote media client if one still
     * exists.
     */
    @Override
    public void b(CastSession session) {

        if (CastUtil.getRemoteMediaClient() != null)
            CastUtil.getRemoteMediaClient().b(this);
    }

    @Override
    public void c(CastSession session, int error) {
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {

        // Registers for status updates once, whether or not the session had been suspended.
        RemoteMediaClient client = CastUtil.getRemoteMediaClient();
        if (client != null) {
            client.b(this);
            client.a(this);
        }

        // A resume re-enables casting whether or not the session had been suspended.
        if (callback != null) {
            callback.onCastEnabled(true);
        }
    }

    @Override
    public void b(CastSession session, String sessionID) {
    }

    /**
     * Error entry point for the Cast framework and for CastUtil.notifyListeners. When the callback
     * declines, or when no activity is current, nothing is shown.
     */
    @Override
    public void a(CastSession session, final int error) {

        if (callback == null || !callback.onCastErrorWillShowDialog()) {
            return;
        }

        Activity activity = TheChurchApp.getCurrentActivity();

        if(activity == null)
            return;

        // error codes that offer a retry dialog
        switch (error) {
            case 7:
            case 8:
            case 13:
            case 15:
            // 2100 is the code CastUtil.notifyListeners sends when the device lacks the needed
            // capability or the content type probe fails.
            case 2001:
            case 2003:
            case 2006:
            case 2007:
            case 2100:
                AlertDialog alertDialog1 = new AlertDialog.Builder(activity)
                        .setMessage(R.string.error_something_went_wrong)
                        .setPositiveButton(R.string.error_try_again, new DialogInterface.OnClickListener() {
                            // The callback was non-null when the dialog was built, and nothing
                            // here reassigns it. It is asked again at click time, so a callback
                            // that has since stopped wanting dialogs ignores the button.
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback.onCastErrorWillShowDialog()) {
                                    callback.onCastErrorRetryClicked();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cast_tracks_chooser_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback.onCastErrorWillShowDialog()) {
                                    callback.onCastErrorCancelClicked();
                                }
                            }
                        }).create();
                alertDialog1.show();
                break;
        }
    }

    /**
     * When a session starts, it attaches itself to the remote media client, then reports casting
     * enabled.
     */
    @Override
    public void a(CastSession session, String sessionId) {

        CastUtil.getRemoteMediaClient().a(this);

        if (callback != null) {
            callback.onCastEnabled(true);
        }
    }

    @Override
    public void a(CastSession session) {
    }

    /**
     * Any session end, whatever the reason, reports casting disabled.
     */
    @Override
    public void d(CastSession session, int reason) {

        if (callback != null) {
            callback.onCastEnabled(false);
        }
    }
}
