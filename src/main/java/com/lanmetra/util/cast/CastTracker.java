/*
 * Reports play, pause and position events for media this app itself sent to a Cast receiver,
 * through the PlayTrackingData stored in the media metadata. It reacts only to player-state
 * changes: playing starts a repeating position report and sends "play"; pause, cancel,
 * interruption or casting being disabled stop the timer and send "pause"; finished playback sends
 * a final position and drops the tracking data. It never asks for error dialogs, so it does
 * nothing on error clicks.
 */
package com.lanmetra.util.cast;

import com.google.android.gms.cast.MediaStatus;
import com.lanmetra.thechurchapp.api.PlayTrackingData;

import java.util.Timer;
import java.util.TimerTask;

public class CastTracker implements CastEventListener {

    /**
     * There is at most one live timer, because startTimer cancels any previous one before making a
     * new one.
     */
    private Timer timer = null;
    private PlayTrackingData trackingData = null;
    /**
     * This flag is true only while this app is the sender of the current media; both the timer
     * task and onCastEnabled check it.
     */
    private boolean trackingActive = false;

    private void startTimer() {

        if (this.timer != null)
            this.timer.cancel();

        this.timer = new Timer();
        // A delay of 0 makes the first position report fire at once, then again every period.
        this.timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The task runs on the Timer's thread and checks both fields on each tick, so
                // clearing trackingData stops reports even before the timer is cancelled.
                if (CastTracker.this.trackingActive && CastTracker.this.trackingData != null) {
                    CastTracker.this.trackingData.trackPlayPosition(CastUtil.getPlaybackPosition());
                }
            }
        }, 0, 300000L); // 5 minutes
    }

    private void stopTimer() {

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    public void onCastEnabled(boolean enabled) {
        // Disabling the cast sends "pause" only while tracking is active and data is held.
        if (!enabled && this.trackingActive && this.trackingData != null) {
            stopTimer();
            this.trackingData.trackEvent("pause", CastUtil.getPlaybackPosition());
        }
    }

    @Override
    public void onCastErrorRetryClicked() {

    }

    @Override
    public void onCastErrorCancelClicked() {

    }

    @Override
    public boolean onCastErrorWillShowDialog() {
        return false;
    }

    @Override
    public void onCastPlaybackStateUpdated(int state, boolean hasChanged) {
        if (hasChanged) {
            // Recomputed only on a state change, so a sender switch is noticed at the next change.
            this.trackingActive = CastUtil.isOwnSender();

            if (this.trackingActive) {
                PlayTrackingData newTrackingData = CastUtil.getPlayTrackingData();

                // The data is kept unless none is held or the new data has a different playId. A
                // null new value never clears the held data; for example, held playId "A" with new
                // null keeps "A".
                if (this.trackingData == null || newTrackingData != null && !this.trackingData.playId.equals(newTrackingData.playId)) {
                    this.trackingData = newTrackingData;
                }

                if (this.trackingData != null) {
                    switch (state) {
                        case MediaStatus.PLAYER_STATE_IDLE:
                            // Idle reasons other than finished, canceled or interrupted fall
                            // through with no event.
                            switch (CastUtil.getRemoteMediaClient().i()) {
                                case MediaStatus.IDLE_REASON_FINISHED:
                                    // After the final position, the data is dropped, so the next
                                    // state change must fetch fresh tracking data from the
                                    // metadata.
                                    this.trackingData.trackPlayPosition(CastUtil.getRemotePosition());
                                    this.trackingData = null;
                                    stopTimer();
                                    break;
                                case MediaStatus.IDLE_REASON_CANCELED:
                                case MediaStatus.IDLE_REASON_INTERRUPTED:
                                    stopTimer();
                                    this.trackingData.trackEvent("pause", CastUtil.getPlaybackPosition());
                                    break;
                            }
                            break;
                        case MediaStatus.PLAYER_STATE_PLAYING:
                            // The timer's immediate first tick also reports the position,
                            // alongside this "play" event.
                            startTimer();
                            this.trackingData.trackEvent("play", CastUtil.getPlaybackPosition());
                            break;
                        case MediaStatus.PLAYER_STATE_PAUSED:
                            stopTimer();
                            this.trackingData.trackEvent("pause", CastUtil.getPlaybackPosition());
                            break;
                    }
                }
            }
        }
    }
}
