/*
 * Turns system audio focus changes and, below API 21, phone call states into play, pause, stop and
 * volume requests sent to focusCallback, acting only while mediaSource reports local playback.
 * requestAudioFocus registers this object as the focus listener, and on older APIs also as the
 * call-state listener; abandonAudioFocus undoes both. focusHeld makes repeated calls to either one
 * do nothing. When playback is interrupted while media is in use, resumeAfterFocus or
 * resumeAfterCall records it, so that regaining focus or the call ending restarts playback.
 */
package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    public interface FocusCallback {
        void onAudioFocusRequestedState(MediaPlayerState mediaPlayerState);
        void onAudioFocusRequestedVolume(float volume);
    }

    /**
     * Receives the play, pause, stop and volume requests. It must be set before focus events or
     * call-state changes arrive, since the handlers call it without a null check.
     */
    public FocusCallback focusCallback = null;

    public interface MediaSource {
        boolean isMediaInUse();
        boolean isMediaPlaybackLocationLocal();
    }

    /**
     * Consulted on every event, and must likewise be set before any event arrives.
     */
    public MediaSource mediaSource = null;

    /**
     * Guards request and abandon, so repeated calls don't register or unregister twice.
     */
    private boolean focusHeld = false;
    public boolean inCall = false;
    /**
     * Public flags for other code to read: inCall tracks ringing or off-hook calls, and
     * pausedByFocusLoss tracks a transient or permanent focus loss.
     */
    public boolean pausedByFocusLoss = false;

    /**
     * Set when media was in use as a call went off-hook, so that the return to idle restarts it.
     */
    private boolean resumeAfterCall = false;
    private boolean resumeAfterFocus = false;

    // Get notified when audio focus loss is only temporary and we can still play.
    // Set the player to pause or start depending on what we were doing before.
    public void onAudioFocusChange(int action) {

        // Remote playback ignores focus changes entirely, leaving every flag untouched.
        if (mediaSource.isMediaPlaybackLocationLocal()) {
            switch (action) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    pausedByFocusLoss = false;
                    if (resumeAfterFocus) {
                        focusCallback.onAudioFocusRequestedState(MediaPlayerState.Started);
                        resumeAfterFocus = false;
                    }
                    if (mediaSource.isMediaInUse())
                        focusCallback.onAudioFocusRequestedVolume(1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaSource.isMediaInUse())
                        focusCallback.onAudioFocusRequestedVolume(0.1f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pausedByFocusLoss = true;
                    if (mediaSource.isMediaInUse())
                        resumeAfterFocus = true;
                    focusCallback.onAudioFocusRequestedState(MediaPlayerState.Paused);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss stops rather than pauses, but still sets resumeAfterFocus,
                    // so a later AUDIOFOCUS_GAIN sends Started.
                    pausedByFocusLoss = true;
                    if (mediaSource.isMediaInUse())
                        resumeAfterFocus = true;
                    focusCallback.onAudioFocusRequestedState(MediaPlayerState.Stopped);
                    break;
                default:
                    break;
            }
        }
    }

    public void requestAudioFocus()
    {
        if (!focusHeld)
        {
            // The flag is set before the request, so a refused request still counts as held until
            // abandonAudioFocus is called.
            focusHeld = true;

            // Get a system audio manager
            AudioManager audioManager = (AudioManager) TheChurchApp.getContext().getSystemService(Context.AUDIO_SERVICE);

            // See if we can use audio without losing focus.
            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                Log.d("AudioManager", "Could not get audio focus");
            else if (Build.VERSION.SDK_INT < 21) {
                TelephonyManager telephonyManager = (TelephonyManager) TheChurchApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    public void abandonAudioFocus()
    {
        if (focusHeld)
        {
            focusHeld = false;

            // Get a system audio manager
            AudioManager audioManager = (AudioManager) TheChurchApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
            // Below API 21, unregistering runs whether or not the earlier request was granted.
            if (Build.VERSION.SDK_INT < 21) {
                TelephonyManager telephonyManager = (TelephonyManager) TheChurchApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (!mediaSource.isMediaPlaybackLocationLocal())
                return;

            switch(state){
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    if (mediaSource.isMediaInUse())
                        resumeAfterCall = true;
                    focusCallback.onAudioFocusRequestedState(MediaPlayerState.Paused);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing only marks the call; playback is paused once the call is answered
                    // and goes off-hook.
                    inCall = true;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    if (resumeAfterCall) {
                        focusCallback.onAudioFocusRequestedState(MediaPlayerState.Started);
                        resumeAfterCall = false;
                    }
                    break;
                default:
                    Log.i("PhoneStateListener", "Unknown phone state: " + state);
            }
        }
    };

}
