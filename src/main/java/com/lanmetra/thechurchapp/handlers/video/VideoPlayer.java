/*
 * Plays one video at a time, either locally through a MediaPlayer drawn on a SurfaceHolder or on a
 * Cast receiver through CastUtil, from a single shared instance. Creating the surface starts
 * preparation, and MediaPlayer, Cast and audio-focus callbacks then move a MediaPlayerState
 * machine forward. State changes, buffer levels, size changes and, once a second while Started,
 * positions are passed to every registered listener. Enabling or disabling Cast switches the
 * playback location, releases the local player and resumes on the new side, while play positions
 * and play/pause events go to PlayTrackingData for the current video handler.
 */
package com.lanmetra.thechurchapp.handlers.video;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.cast.MediaStatus;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.util.AudioFocusManager;
import com.lanmetra.util.CastMode;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.cast.CastEventListener;
import com.lanmetra.util.cast.CastSessionListener;
import com.lanmetra.util.cast.CastUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the MediaPlayer, surface, Cast and audio-focus callbacks itself, so one object is
 * registered with each source and every event updates the same state fields.
 */
public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, CastEventListener, AudioFocusManager.FocusCallback, AudioFocusManager.MediaSource {

    /**
     * Built on first getInstance call; releaseInstance clears it so the next call builds a fresh
     * player.
     */
    private static VideoPlayer instance;
    /**
     * Keyed by listener class name plus hash code, so adding the same listener twice keeps one
     * entry.
     */
    private HashMap<String, VideoPlayerListener> listeners;
    private AudioFocusManager audioFocusManager = null;
    private CastSessionListener castListener = null;

    private MediaPlayer mediaPlayer = null;
    private PlayTrackingData playTrackingData = null;

    private VideoHandler videoHandler = null;
    private CastMode playbackLocation = CastMode.None;
    private MediaPlayerState state = MediaPlayerState.Idle;
    /**
     * State held just before a seek began, restored by onSeekComplete when the seek finishes.
     */
    private MediaPlayerState previousState = MediaPlayerState.Idle;
    private PlayerStateCallback playerCallback = null;

    /**
     * Last read playback position in milliseconds; reset() keeps it, so a re-prepared player can
     * seek back to it in onPrepared.
     */
    private int position = 0;
    /**
     * Starts at -1, which makes seekTo do nothing until updateDuration has run; set to 0 when the
     * media is not seekable.
     */
    private int duration = -1;
    /**
     * Counts errors since the last buffering end; the second one puts the player into Error.
     */
    private int errorCount = 0;
    private boolean seekable = true;
    private boolean playWhenReady = false;
    /**
     * Decides in onPrepared whether playback starts or stays paused; onCastEnabled sets it from
     * whether the old location was playing.
     */
    private boolean autoPlay = true;

    private Handler handler = new Handler();
    private Runnable positionUpdater;
    /**
     * Wall-clock time of the last trackPlayback call, used by the progress runnable for its
     * five-minute interval.
     */
    private long lastTrackTime = 0;

    /**
     * Creates the tracking data lazily for the current handler, reports the stored position and
     * stamps the time; with no handler and no earlier data, only the time is updated.
     */
    private void trackPlayback() {
        if (playTrackingData == null && videoHandler != null) {
            playTrackingData = new PlayTrackingData(videoHandler);
        }

        if (playTrackingData != null) {
            playTrackingData.trackPlayPosition(getPosition());
        }

        lastTrackTime = System.currentTimeMillis();
    }

    private boolean isApiLevel17Plus() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * With errorCount at 1 this is false and onError retries; at 2 it is true and playback stops
     * in Error.
     */
    private boolean hasTooManyErrors() {
        return errorCount >= 2;
    }

    public static VideoPlayer getInstance() {
        if (instance == null) {
            instance = new VideoPlayer();
        }

        return instance;
    }

    /**
     * Sets up the local player for the current URI and prepares it asynchronously; a missing or
     * blank URI, or any exception while setting the source, ends in Error instead.
     */
    private void prepareSurface(SurfaceHolder holder) {
        Uri uri = getCurrentUri();
        if (uri == null || uri.toString().trim().length() == 0) {
            Log.d("VideoPlayer", "There is no video url to play");
            setState(MediaPlayerState.Error);
            return;
        }

        setState(MediaPlayerState.Preparing);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.setDisplay(holder);

            // Offline media is local, so buffering is reported as 100 at once, and the URI path
            // minus its leading slash is resolved and opened as a file descriptor with offset and
            // length.
            if (NetUtil.isOfflineUrl(uri.toString())) {
                onBufferingUpdate(mediaPlayer, 100);
                String assetPath = uri.getPath().replaceFirst("^\\/", "");
                assetPath = NetUtil.resolvePath(assetPath);
                AssetFileDescriptor fd = NetUtil.openOfflineFd(TheChurchApp.getAppContext(), assetPath);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                mediaPlayer.setDataSource(TheChurchApp.getAppContext(), uri);
            }
            // Every callback points back at this object, so preparation, errors, seeks and
            // completion all reach the state machine below.
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; onPrepared or onError continues the flow.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            setState(MediaPlayerState.Error);
            e.printStackTrace();
        }
    }

    /**
     * Runs the notifier once per registered listener; the map must not be changed by a listener
     * during the loop.
     */
    private void notifyListeners(ListenerNotifier notifier) {
        Iterator<Map.Entry<String, VideoPlayerListener>> it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, VideoPlayerListener> pair = it.next();
            notifier.invoke(pair.getValue());
        }
    }

    /**
     * True for Cast only when a live stream of the current URI is playing there; the local player
     * check applies whatever location is passed.
     */
    private boolean isPlayingLocation(CastMode playbackLocation) {
        return (playbackLocation == CastMode.Cast && CastUtil.isLiveStream() && CastUtil.isPlaying(getCurrentUri().toString())) ||
                (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * Stops the progress loop, gives up audio focus and releases the local player before dropping
     * the instance; the Cast listener is removed separately by releaseCast.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.handler.removeCallbacks(instance.positionUpdater);
            instance.audioFocusManager.abandonAudioFocus();
            instance.releaseMediaPlayer();
            instance = null;
        }
    }

    public static void releaseCast() {
        if (instance != null && instance.castListener != null) {
            CastUtil.removeListener(instance.castListener);
            instance.castListener = null;
        }
    }

    /**
     * Runs once from the constructor; the starting location comes from whether a Cast session is
     * already active.
     */
    private void init() {
        audioFocusManager = new AudioFocusManager();
        audioFocusManager.focusCallback = this;
        audioFocusManager.mediaSource = this;

        listeners = new HashMap<String, VideoPlayerListener>();
        playbackLocation = CastUtil.isCastActive() ? CastMode.Cast : CastMode.Local;

        positionUpdater = createProgressRunnable();
    }

    public VideoPlayer() {
        init();
    }

    /**
     * Sets the video handler whose media is played; a different handler resets the position and the player.
     *
     * @param videoHandler the handler that supplies the media
     */
    public void setVideoHandler(VideoHandler videoHandler) {
        // Only a switch to a different handler resets; the first handler, or the same one again,
        // keeps the position and the player.
        if (this.videoHandler != null && !this.videoHandler.equals(videoHandler)) {
            position = 0;
            reset();
        }
        this.videoHandler = videoHandler;
    }

    public void setPlayerCallback(PlayerStateCallback controller) {
        this.playerCallback = controller;
    }

    public void addListener(VideoPlayerListener listener) {
        if (listener != null) {
            // Must match the key built in removeListener so the same object can be found again.
            String type = listener.getClass().toString() + Integer.toString(listener.hashCode());
            if (!listeners.containsKey(type)) {
                listeners.put(type, listener);
            }
        }
    }

    /**
     * Refreshes duration before position so listeners get both values from the same update.
     */
    private void updatePositionAndNotify() {
        updateDuration();
        updatePosition();
       
        notifyListeners(new ListenerNotifier() {
            public void invoke(VideoPlayerListener listener) {
                listener.onPositionChanged(getPosition(), getDuration());
            }
        });
    }

    /**
     * Notifies immediately, then runs the runnable directly, which posts itself again after one
     * second while the state is Started.
     */
    private void scheduleProgress() {
        updatePositionAndNotify();
        positionUpdater.run();
    }

    private Runnable createProgressRunnable() {
        final VideoPlayer player = this;
        return new Runnable() {
            public void run() {
                // Once the state leaves Started the runnable stops reposting, which ends the loop.
                if (player.state == MediaPlayerState.Started) {
                    // Only update when there is a current URI and playback is running.
                    if (VideoPlayer.this.getCurrentUri() != null && player.isPlaying()) {
                        player.updatePositionAndNotify();
                        // Track the local play position every five minutes
                        if (playbackLocation == CastMode.Local && System.currentTimeMillis() > (lastTrackTime + 300000L)) {
                            player.trackPlayback();
                        }
                    }
                    player.handler.postDelayed(this, 1000);
                }
            }
        };
    }

    public void pause(CastMode location, boolean notify) {
        // Does nothing while a local player is still preparing, or when nothing is playing at the
        // given location.
        if ((state == MediaPlayerState.Preparing && playbackLocation == CastMode.Local) || !isPlayingLocation(location)) {
            return;
        }

        audioFocusManager.abandonAudioFocus();

        if (location == CastMode.Cast) {
            CastUtil.pause();
        } else {
            mediaPlayer.pause();
        }

        updatePosition();

        if (location == CastMode.Local) {
            trackEvent("pause");
        }

        // With notify false, listeners are not told and the state field simply becomes Paused.
        if (notify) {
            setState(MediaPlayerState.Paused);
        } else {
            // Change the state without notifying listeners
            this.state = MediaPlayerState.Paused;
        }
    }

    public void setState(MediaPlayerState value) {
        // Setting the same state again notifies no one.
        if (this.state != value) {
            Log.d("VideoPlayer", "Notifying listeners of state change: " + this.state + "-->" + value);
            this.state = value;
            notifyListeners(new ListenerNotifier() {
                public void invoke(VideoPlayerListener listener) {
                    listener.onStateChanged(VideoPlayer.this, value);
                }
            });
        }
    }

    public void trackEvent(String name) {
        if (playTrackingData != null) {
            playTrackingData.trackEvent(name, getPosition());
        }
    }

    public void setPlayWhenReady(boolean value) {
        playWhenReady = value;
    }

    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void removeListener(VideoPlayerListener listener) {
        if (listener != null) {
            String type = listener.getClass().toString() + Integer.toString(listener.hashCode());
            if (listeners.containsKey(type)) {
                listeners.remove(type);
            }
        }
    }

    /**
     * Writes Idle directly without notifying listeners; position is kept for the next preparation.
     */
    public void reset() {
        releaseMediaPlayer();
        state = MediaPlayerState.Idle;
    }

    public void seekTo(int pos) {
        // Ignored while duration is still negative, before any duration has been read.
        if (getDuration() >= 0) {
            // Repeated seeks keep the state from before the first one, so onSeekComplete restores
            // that state.
            if (state != MediaPlayerState.Seeking) {
                previousState = state;
                setState(MediaPlayerState.Seeking);
            }
            if (playbackLocation == CastMode.Cast) {
                CastUtil.seekTo(pos);
            } else if (mediaPlayer != null) {
                mediaPlayer.seekTo(pos);
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void updatePosition() {
        // Outside active states, such as Idle or Preparing, the stored position stays unchanged.
        if (isActiveState()) {
            if (playbackLocation == CastMode.Cast) {
                if (getCurrentUri() != null && CastUtil.isPlaying(getCurrentUri().toString())) {
                    position = CastUtil.getPlaybackPosition();
                }
            } else if (mediaPlayer != null) {
                position = mediaPlayer.getCurrentPosition();
            }
        }
    }

    public int getDuration() {
        return duration;
    }

    public boolean isCastLive() {
        return getCurrentUri() != null && CastUtil.isPlayingUrl(getCurrentUri().toString(), true);
    }

    public boolean isPlaying() {
        return isPlayingLocation(playbackLocation);
    }

    @Override
    public boolean isMediaInUse() {
        // Tells AudioFocusManager whether this player currently holds the media, counting
        // preparing and seeking as in use.
        return state == MediaPlayerState.Seeking || state == MediaPlayerState.Preparing || state == MediaPlayerState.Started;
    }

    @Override
    public boolean isMediaPlaybackLocationLocal() {
        return playbackLocation == CastMode.Local;
    }

    public CastMode getPlaybackLocation() {
        return playbackLocation;
    }

    public MediaPlayerState getState() {
        return state;
    }

    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    public void pausePlayback() {
        pause(playbackLocation, true);
    }

    public void play() {
        // Stops any audio playback first, so audio and video never play at once.
        AudioPlayer.pause();
        AudioPlayer.release();

        if (state == MediaPlayerState.Preparing && playbackLocation == CastMode.Local) {
            return;
        }

        // A finished local video restarts from 0; seekTo stores Started as the state to restore
        // after the seek.
        if (state == MediaPlayerState.PlaybackCompleted && playbackLocation == CastMode.Local) {
            setState(MediaPlayerState.Started);
            seekTo(0);
        }

        if (playbackLocation == CastMode.Cast) {
            playCast();
        } else if (mediaPlayer != null) {
            boolean wasPrepared = false;
            // Only a prepared or further-on player may be started; when Idle or Preparing, only
            // the play event is tracked.
            if (isActiveState()) {
                audioFocusManager.requestAudioFocus();
                mediaPlayer.start();
                // On API 17 and above a first start from Prepared stays Prepared until onInfo
                // reports rendering start, which then sets Started; older versions have no such
                // report and go to Started here.
                wasPrepared = state == MediaPlayerState.Prepared && isApiLevel17Plus();
                if (!wasPrepared) {
                    setState(MediaPlayerState.Started);
                    scheduleProgress();
                }
            }
            trackEvent("play");
        }
    }

    public void playCast() {
        // Loads the current URI on the receiver from the stored position, for example resuming at
        // 60000 ms after a switch from local playback.
        CastUtil.loadMedia(getCurrentUri().toString(), videoHandler.getCastMediaMetadata(), true, getPosition());
        setState(isCastUri() ? MediaPlayerState.Started : MediaPlayerState.Preparing);
        scheduleProgress();
    }

    @Override
    public void onAudioFocusRequestedState(MediaPlayerState state) {
        // Focus loss (Paused or Stopped) pauses and regaining focus plays; other states are
        // ignored.
        switch (state) {
            case Paused:
            case Stopped:
                pausePlayback();
                break;
            case Started:
                play();
                break;
        }
    }

    @Override
    public void onAudioFocusRequestedVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer player, final int percent) {
        notifyListeners(new ListenerNotifier() {
            public void invoke(VideoPlayerListener listener) {
                listener.onBufferUpdate(percent);
            }
        });
    }

    @Override
    public void onCastEnabled(boolean enabled) {
        // Nothing happens unless the location actually changes.
        CastMode newLocation = enabled ? CastMode.Cast : CastMode.Local;
        if (playbackLocation != newLocation) {
            CastMode oldLocation = playbackLocation;
            playbackLocation = newLocation;
            if (isActiveState()) {
                // Playback continues on the new side only if it was playing on the old side; the
                // local player is released and resumeOrNotify restarts on the new location.
                autoPlay = isPlayingLocation(oldLocation);
                if (oldLocation == CastMode.Local) {
                    trackEvent("pause");
                }
                reset();
                resumeOrNotify();
            }
        }
    }

    @Override
    public boolean onCastErrorWillShowDialog() {
        return isCastLive();
    }

    @Override
    public void onCastErrorRetryClicked() {
        this.playCast();
    }

    @Override
    public void onCastErrorCancelClicked() {

    }

    @Override
    public void onCastPlaybackStateUpdated(int state, boolean hasChanged) {
        // Only handle the event if this video is the media playing on Cast
        if (isCastLive()) {
            // A status for this video while the player is not active, for example after a fresh
            // switch to Cast, first picks up the Cast session.
            if (!isActiveState()) {
                resumeOrNotify();
            }

            // Seekability on Cast follows whether the receiver takes a seek.
            seekable = CastUtil.isSeekSupported();

            switch (state) {
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_PLAYING:
                    // A playing, buffering or paused status that arrives during a seek ends the
                    // seek the same way the local seek-complete callback would, passing null as
                    // there is no local player.
                    if (this.state == MediaPlayerState.Seeking) {
                        this.onSeekComplete(null);
                    } else if (this.state != MediaPlayerState.Started) {
                        setState(MediaPlayerState.Started);
                        scheduleProgress();
                    }
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    if (this.state == MediaPlayerState.Seeking) {
                        this.onSeekComplete(null);
                    } else if (this.state != MediaPlayerState.Paused) {
                        setState(MediaPlayerState.Paused);
                    }
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    // Only an idle status whose value from the remote client equals
                    // IDLE_REASON_FINISHED marks completion; other idle statuses leave the state
                    // alone.
                    int reason = CastUtil.getRemoteMediaClient().i();
                    if (reason == MediaStatus.IDLE_REASON_FINISHED) {
                        setState(MediaPlayerState.PlaybackCompleted);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Reports the final position and drops the tracking data, so the next playback starts a
        // new tracking record.
        setState(MediaPlayerState.PlaybackCompleted);
        trackPlayback();
        playTrackingData = null;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled; the first error resets and resumes, the
        // second stops in Error.
        errorCount++;

        if (hasTooManyErrors()) {
            setState(MediaPlayerState.Error);
        } else {
            reset();
            resumeOrNotify();
        }

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        // Returns true only for the three info codes handled here.
        boolean value = true;

        switch (what) {
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                seekable = false;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                errorCount = 0;
                break;
            // This is the step that moves an API 17+ first start from Prepared to Started and
            // starts the progress loop.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                setState(MediaPlayerState.Started);
                scheduleProgress();
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            default:
                value = false;
                break;
        }

        return value;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A preparation finishing after an error is ignored.
        if (this.state != MediaPlayerState.Error) {
            setState(MediaPlayerState.Prepared);
            // Read before play(), since the seek below must return to the position held before
            // preparation.
            int position = getPosition();
            if (autoPlay) {
                play();
            }
            // Without autoPlay the state becomes Paused; below API 17 with autoPlay it becomes
            // Started, since rendering start is not reported there.
            if (!isApiLevel17Plus() || !autoPlay) {
                setState(autoPlay ? MediaPlayerState.Started : MediaPlayerState.Paused);
            }
            seekTo(position);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        updatePosition();
        // A seek that began from Prepared on API 17+ keeps the Seeking state until onInfo sets
        // Started on rendering start.
        boolean wasPrepared = previousState == MediaPlayerState.Prepared && isApiLevel17Plus();

        if (state == MediaPlayerState.Seeking && !wasPrepared) {
            // After restoring Started the progress loop is restarted, as it stopped while the
            // state was Seeking.
            setState(previousState);
            if (state == MediaPlayerState.Started) {
                scheduleProgress();
            }
        }

        // Listeners are told on every seek completion, even when the state is not restored.
        notifyListeners(new ListenerNotifier() {
            public void invoke(VideoPlayerListener listener) {
                listener.onPlayerUpdated(VideoPlayer.this);
            }
        });
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer player, final int width, final int height) {
        notifyListeners(new ListenerNotifier() {
            public void invoke(VideoPlayerListener listener) {
                listener.onSizeChanged(width, height);
            }
        });
    }

    /**
     * Restarts playback after a reset, an error retry or a location switch, according to where
     * playback now happens.
     */
    public void resumeOrNotify() {
        if (this.state != MediaPlayerState.Error) {
            if (playbackLocation == CastMode.Cast) {
                // When Cast already plays this URI, or autoPlay is off, the player only copies the
                // receiver's state; otherwise an Idle player loads the media there.
                if (!autoPlay || CastUtil.isPlaying(getCurrentUri().toString())) {
                    if (state == MediaPlayerState.Idle) {
                        setState(isPlaying() ? MediaPlayerState.Started : MediaPlayerState.Paused);
                    }
                    scheduleProgress();
                } else {
                    if (state == MediaPlayerState.Idle) {
                        play();
                    }
                }
            } else {
                // Local playback needs a new surface and preparation, so the decision is handed to
                // the callback owner.
                if (this.playerCallback != null) {
                    this.playerCallback.requestPlayback(this);
                }
            }
        }
    }

    public void initCastListener() {
        // Takes the Cast events away from the audio player before this player subscribes.
        AudioPlayer.removeCastConsumer();

        // Subscribes once; a second call, or a call without Cast available, returns early.
        if (this.castListener != null || !CastUtil.isCastAvailable()) {
            return;
        }

        // Syncs the location with the current session before listening for changes.
        this.onCastEnabled(CastUtil.isCastActive());
        this.castListener = new CastSessionListener(this);

        CastUtil.addListener(castListener);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Consumes a pending play request once the surface has its size.
        if (playbackLocation != CastMode.Cast && playWhenReady) {
            play();
            playWhenReady = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (playbackLocation != CastMode.Cast) {
            // An existing prepared or preparing player is only given the new display; a fresh
            // player is prepared only from Idle, and Error or other states do nothing.
            if ((state == MediaPlayerState.Preparing || isActiveState()) && mediaPlayer != null) {
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setDisplay(holder);
            } else if (state == MediaPlayerState.Idle) {
                prepareSurface(holder);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    /**
     * Null when there is no handler or the handler has no feed URI.
     */
    private Uri getCurrentUri() {
        return videoHandler != null && videoHandler.getFeedUri() != null ? videoHandler.getFeedUri() : null;
    }

    private void updateDuration() {
        // Non-seekable media reports duration 0; on Cast the value is read only while the receiver
        // plays this URI.
        if(!this.seekable) {
            this.duration = 0;
        } else if(playbackLocation == CastMode.Cast) {
            if(isCastUri()) {
                duration = CastUtil.getRemotePosition();
            }
        } else if(mediaPlayer != null) {
            duration = this.mediaPlayer.getDuration();
        }
    }

    private boolean isCastUri() {
        return (getCurrentUri() != null && CastUtil.isPlaying(getCurrentUri().toString()));
    }

    /**
     * States in which a player has media loaded and can report a position or be started.
     */
    private boolean isActiveState() {
        return (this.state == MediaPlayerState.Seeking ||
                this.state == MediaPlayerState.Started ||
                this.state == MediaPlayerState.Paused ||
                this.state == MediaPlayerState.Prepared ||
                this.state == MediaPlayerState.PlaybackCompleted);
    }

    /**
     * Asked for local playback when resumeOrNotify cannot start it from here.
     */
    public interface PlayerStateCallback {
        public void requestPlayback(VideoPlayer vp);
    }

    /**
     * Gets every event this player fans out; registered through addListener.
     */
    public interface VideoPlayerListener {
        void onBufferUpdate(int percent);

        void onPositionChanged(int position, int duration);

        void onPlayerUpdated(VideoPlayer player);

        void onStateChanged(VideoPlayer player, MediaPlayerState state);

        void onSizeChanged(int width, int height);
    }

    /**
     * Base whose invoke does nothing; each notification overrides it with the listener call to
     * make.
     */
    class ListenerNotifier {
        public void invoke(VideoPlayerListener listener) {

        }
    }
}
