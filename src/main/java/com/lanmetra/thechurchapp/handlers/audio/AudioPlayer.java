/*
 * Runs one app-wide audio player that plays a playlist of AudioTrack items either on the device
 * through exoPlayer or on a cast receiver through CastUtil, picking the route by castActive.
 * Callers reach the single instance through getInstance or the static helpers, and a track moves
 * from prepareCurrentTrack to onPrepared to start, then to startMediaPlayer or startCast;
 * onCompletion and onPlayerError then move on to the next track or retry the same one. The state
 * field gates most methods, and setState reports each change to the registered
 * AudioPlayerChangedListener objects. The playlist, track index, error count and repeat and
 * shuffle settings are written to SharedPreferences and read back when the instance is built,
 * while a one-second timer drives progress updates, periodic saves and analytics during playback.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import a.u;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.g.b.f;
import com.google.android.exoplayer2.g.d.d;
import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.j.e;
import com.google.android.exoplayer2.j.k;
import com.google.android.exoplayer2.j.m;
import com.google.android.exoplayer2.k.r;
import com.google.android.exoplayer2.o;
import com.google.android.exoplayer2.p;
import com.google.android.gms.cast.MediaStatus;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusManager;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageUtil;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cast.CastEventListener;
import com.lanmetra.util.cast.CastSessionListener;
import com.lanmetra.util.cast.CastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the exoPlayer callback interface, the cast listener and both AudioFocusManager roles,
 * so the local player, the cast session and audio focus all report into this one object, which
 * owns the state and decides what each event means for the playlist.
 */
public class AudioPlayer implements e_2.a_2, CastEventListener, AudioFocusManager.FocusCallback, AudioFocusManager.MediaSource
{
    public static final int NOTIFICATION_ICON_PLAY = R.drawable.button_media_play;
    public static final int NOTIFICATION_ICON_PAUSE = R.drawable.button_media_pause;
    /**
     * Time in milliseconds between analytics position reports while playing locally: 300000 ms is
     * five minutes.
     */
    public static final int ANALYTICS_INTERVAL = 300000;
    /**
     * Time in milliseconds between automatic state saves from the progress timer.
     */
    public static final int STATE_SAVE_INTERVAL = 10000;

    /**
     * Base seek step for scanning, in milliseconds; getFastForwardRewindAmount adds the growth to
     * it and caps the total at MAX_FAST_FORWARD_INTERVAL.
     */
    private static final int FAST_FORWARD_INTERVAL = 1000;
    private static final int MAX_FAST_FORWARD_INTERVAL = 10000;

    /**
     * Number of player errors in a row at which isUnrecoverableError becomes true and
     * onPlayerError drops the failing track.
     */
    private static final int MAX_ERROR_COUNT = 2;

    private static final String TAG = "AudioPlayer";

    /**
     * Format patterns whose %s is filled with the current app key, so each app instance keeps its
     * own saved playlist and track index.
     */
    private static final String CURRENT_PLAYLIST = "%s_now_playing_playlist";
    private static final String CURRENT_AUDIO_TRACK_INDEX = "%s_now_playing_audio_track_index";
    private static final String PLAYER_PREF_REPEAT = "AudioPlayerPrefRepeat";
    private static final String PLAYER_PREF_SHUFFLE = "AudioPlayerPrefShuffle";
    private static final String PLAYER_ERROR_COUNT = "AudioPlayerErrorCount";
    private static final int PROGRESS_TIMER_REFRESH_MILLIS = 1000;

    /**
     * The singleton. It is set to null by release, and the next getInstance then builds and
     * initializes a fresh player.
     */
    private static AudioPlayer instance;

    private AudioPlayerService audioService;
    private boolean castActive = false;
    private CastSessionListener castConsumer = null;
    private Handler exoHandler = new Handler();
    private o exoPlayer;
    private e.a_2 mediaDataSourceFactory;
    private MediaPlayerState state = MediaPlayerState.Idle;
    private ArrayList<AudioTrack> playlist = new ArrayList<AudioTrack>();
    private int currentAudioTrackIndex = 0;
    private int bufferedPercent = 0;
    /**
     * Track length in milliseconds from updateDuration; -1 means unknown and is restored by stop.
     */
    private int duration = -1;
    private int errorCount = 0;
    /**
     * State saved when a seek begins, so onSeekComplete can decide whether to restart playback or
     * return to that state.
     */
    private MediaPlayerState statePriorToSeek = MediaPlayerState.Idle;
    /**
     * Listeners keyed by class name plus hash code, so adding the same object twice keeps one
     * entry.
     */
    private HashMap<String, AudioPlayerChangedListener> listeners;
    private Handler progressTimerHandler = new Handler();
    private Runnable progressTimerRunnable;
    /**
     * Position in milliseconds to seek to once the track is ready; -1 or 0 means no seek is
     * pending, since callers check for a value above 0.
     */
    private int positionToSeekAfterPrepared = -1;
    /**
     * Set when a pause arrives during Preparing; onPrepared then stops instead of playing and
     * clears the flag.
     */
    private boolean prepareCanceled = false;
    private boolean fileIsLocal = false;
    private boolean audioServiceBound = false;
    /**
     * Whether a track should begin playing once prepared or seeked; restored state and some cast
     * paths set it false so a loaded track waits for the user.
     */
    private boolean shouldAutoPlay = false;
    private boolean isSavingState = false;
    private long lastStateSavedTimestamp = 0;
    /**
     * Timestamp in milliseconds when the current scan began; 0 means no scan is running, which is
     * what isScanning tests.
     */
    private long fastForwardRewindStart = 0;
    private long lastAnayticsTimestamp = 0;
    private boolean isShuffle = false;
    /**
     * Playlist indices in play order for shuffle mode, and shuffleIndex is the position within it;
     * setPlaylist fills it as 0..n-1 and updatePlaylistShuffle moves the current track to the
     * front.
     */
    private ArrayList<Integer> shuffleOrder;
    private int shuffleIndex;
    private RepeatState repeatState = RepeatState.REPEAT_NONE;
    private SharingData sharingData = null;
    private RemoteControlClient remoteControlClient;
    private ComponentName audioButtonReceiverComponent;
    /**
     * Static, so these listeners outlive release and are copied into the listener map of every
     * newly built instance.
     */
    private static HashMap<String, AudioPlayerChangedListener> persistentListeners = new HashMap<String, AudioPlayerChangedListener>();
    private static boolean hasActiveAudioListeners = false;

    /**
     * Tracks the binding to AudioPlayerService. Binding is asynchronous, so audioService stays
     * null until onServiceConnected runs, which startMediaPlayer allows for by retrying.
     */
    private ServiceConnection onService = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder)iBinder;
            audioService = binder.getService();
            audioServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioService = null;
            audioServiceBound = false;
        }
    };

    private AudioFocusManager audioFocusManager;

    /**
     * Private so that getInstance is the only way to build the player. The progress runnable is
     * made once here, so removeCallbacks and postDelayed always refer to the same object.
     */
    private AudioPlayer()
    {
        audioFocusManager = new AudioFocusManager();
        audioFocusManager.focusCallback = this;
        audioFocusManager.mediaSource = this;
        listeners = new HashMap<String, AudioPlayerChangedListener>();
        resolvedUrls = new HashMap<>();
        progressTimerRunnable = getProgressTimerRunnable();
        audioButtonReceiverComponent = new ComponentName(TheChurchApp.getAppContext(), AudioIntentReceiver.class);
    }

    public static void addAudioPlayerChangedListener(AudioPlayerChangedListener listener)
    {
        addAudioPlayerChangedListener(listener, false);
    }

    /**
     * The key is made from the listener's class and hash code, and the same key is used for
     * removal. A persistent listener is also stored in the static map, so it is put back into the
     * listener map after release and re-creation.
     */
    public static void addAudioPlayerChangedListener(AudioPlayerChangedListener listener, boolean isPersistentListener)
    {
        if (listener != null)
        {
            String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
            if (!AudioPlayer.getInstance().listeners.containsKey(key))
            {
                AudioPlayer.getInstance().listeners.put(key, listener);
            }

            if (isPersistentListener)
            {
                if (!persistentListeners.containsKey(key))
                {
                    persistentListeners.put(key, listener);
                }
            }
        }
    }

    /**
     * Does nothing without an instance, so it never builds a player just to listen for cast. The
     * session listener is added once; castActive is then refreshed, and if the cast receiver
     * already has the current track loaded, local state is synced to it.
     */
    public static void addCastConsumer()
    {
        if (instance != null && CastUtil.isCastAvailable())
        {
            if (AudioPlayer.getInstance().castConsumer == null)
            {
                AudioPlayer.getInstance().castConsumer = new CastSessionListener(AudioPlayer.getInstance());
                CastUtil.addListener(AudioPlayer.getInstance().castConsumer);
            }

            AudioPlayer.getInstance().castActive = CastUtil.isCastActive();
            if (AudioPlayer.getInstance().castActive && AudioPlayer.getInstance().isMediaCastLoaded())
            {
                AudioPlayer.getInstance().prepareForMediaCastLoaded();
            }
        }
    }

    /**
     * Binds only while no service is connected; BIND_AUTO_CREATE creates the service if it is not
     * running, and onService fills audioService once the connection arrives.
     */
    private void bindAudioService()
    {
        if (audioService == null)
        {
            // Bind Audio Service
            Context context = TheChurchApp.getAppContext();
            Intent intent = new Intent(context, AudioPlayerService.class);
            context.bindService(intent, onService, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Chooses a media source type from the URI's last path segment, as the case labels name it;
     * any other value throws IllegalStateException, so a caller would see the exception rather
     * than a silent failure.
     */
    private g buildMediaSource(Uri uri)
    {
        int type = r.i(uri.getLastPathSegment());
        switch (type)
        {
            case 0: // DASH
                return new com.google.android.exoplayer2.g.b.c(uri, mediaDataSourceFactory,
                        new f.a_2(mediaDataSourceFactory), exoHandler, null);
            case 1: // SmoothStreaming
                return new d(uri, mediaDataSourceFactory,
                        new com.google.android.exoplayer2.g.d.a_2.a_3(mediaDataSourceFactory), exoHandler, null);
            case 2: // HLS
                return new com.google.android.exoplayer2.g.c.f(uri, mediaDataSourceFactory, exoHandler, null);
            case 3: // other
                return new com.google.android.exoplayer2.g.e(uri, mediaDataSourceFactory, new c_2(),
                        exoHandler, null);
            default:
            {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * The seek step grows with how long the scan has lasted: amount = 1.5 × elapsed ms + 1000,
     * capped at 10000. At the scan's first call the start time is set to now, giving 1000; after
     * 2000 ms it is 3000 + 1000 = 4000; from 6000 ms on it stays at 10000.
     */
    private int getFastForwardRewindAmount()
    {
        if (!isScanning())
        {
            fastForwardRewindStart = new Date().getTime();
        }

        int amount = (int)(1.5*(new Date().getTime() - fastForwardRewindStart));
        amount = Math.min(amount + FAST_FORWARD_INTERVAL, MAX_FAST_FORWARD_INTERVAL);
        return amount;
    }

    /**
     * The instance is assigned before initializeAudioPlayer runs, so calls inside initialization,
     * such as addCastConsumer's getInstance, see this same object instead of building another.
     */
    public static AudioPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new AudioPlayer();
            instance.initializeAudioPlayer();
        }

        return instance;
    }

    /**
     * Each tick runs only while isPlaying is true and schedules the next tick only then, so the
     * chain ends by itself once playback pauses, stops, seeks or completes, and start paths must
     * call run again to resume it.
     */
    private Runnable getProgressTimerRunnable()
    {
        final AudioPlayer player = this;
        return new Runnable() {
            @Override
            public void run() {
                if (isPlaying())
                {
                    final AudioTrack track = getCurrentAudioTrack();
                    if (track != null)
                    {
                        updateDuration();
                        notifyCurrentProgress(track);

                        // The buffer level is read from exoPlayer and passed on only when it
                        // differs from the stored one, so listeners are not told about unchanged
                        // values every second.
                        if (player.exoPlayer.k() != player.bufferedPercent)
                        {
                            player.onBufferingUpdate(player.exoPlayer.k());
                        }

                        // isSavingState keeps a tick from starting a save while one is under way;
                        // with the 10000 ms interval, a save at time T makes the next one due
                        // after T + 10000.
                        if (!isSavingState && System.currentTimeMillis() > lastStateSavedTimestamp + STATE_SAVE_INTERVAL)
                        {
                            Log.d(TAG, "Saving AudioPlayer state at position: " + track.lastPlayedPosition);
                            saveState();
                        }

                        // Analytics is recorded only for local playback. prepareCurrentTrack
                        // resets lastAnayticsTimestamp to 0, so the first tick of each new track
                        // reports at once, and later ticks report every 300000 ms.
                        if (!castActive && System.currentTimeMillis() > lastAnayticsTimestamp + ANALYTICS_INTERVAL)
                        {
                            trackAnalyticsPlayPosition(track);
                        }
                    }

                    progressTimerHandler.postDelayed(this, PROGRESS_TIMER_REFRESH_MILLIS);
                }
            }
        };
    }

    /**
     * Builds exoPlayer and the data source factory, then restores settings and the saved playlist.
     * Preferences must load before updatePlaylistShuffle, which reads isShuffle, and
     * loadSavedState must fill the playlist before that shuffle step.
     */
    private void initializeAudioPlayer()
    {
        Context context = TheChurchApp.getAppContext();

        com.google.android.exoplayer2.i.b_2 bandwidthMeter = new com.google.android.exoplayer2.i.b_2(exoHandler);
        com.google.android.exoplayer2.c_2 loadControl = new com.google.android.exoplayer2.c_2();
        exoPlayer = f_2.a(context, bandwidthMeter, loadControl);
        exoPlayer.a(this);

        String userAgent = r.a(context, "SG2HMJ");
        // The upstream data source class depends on the Android API level, with API 21 and later
        // taking the first branch.
        e.a_2 upstrea = Build.VERSION.SDK_INT >= 21 ? new m(userAgent, null) :
                new com.google.android.exoplayer2.c.a.b_2(new u.a_2().a(), userAgent, null);
        mediaDataSourceFactory =  new k(context, null, upstrea);

        castActive = CastUtil.isCastActive();
        addCastConsumer();
        bindAudioService();

        // Add persistent listeners
        listeners.putAll(persistentListeners);

        loadPlayerPreferences();
        loadSavedState();
        updatePlaylistShuffle();
    }

    /**
     * Marks the track as local when its source equals its downloaded path, queues a seek to its
     * last played position, and resets the player so prepareCurrentTrack can proceed from Idle.
     */
    private void initializeCurrentTrack()
    {
        AudioTrack currentTrack = getCurrentAudioTrack();
        if (currentTrack != null)
        {
            String dataSourceFilePath = currentTrack.getAudioSource();
            fileIsLocal = (dataSourceFilePath != null && dataSourceFilePath.equals(currentTrack.downloadedFilePath));

            positionToSeekAfterPrepared = currentTrack.lastPlayedPosition;
            reset();
        }
    }

    /**
     * Unlike isMediaCastLoaded, this passes true to CastUtil.isPlayingUrl along with the track
     * URL; both return false when there is no current track.
     */
    private boolean isMediaCastActive()
    {
        final AudioTrack track = getCurrentAudioTrack();
        return track != null && CastUtil.isPlayingUrl(track.getAudioUrlString(), true);
    }

    private boolean isMediaCastLoaded()
    {
        final AudioTrack track = getCurrentAudioTrack();
        return track != null && CastUtil.isPlaying(track.getAudioUrlString());
    }

    private void loadPlayerPreferences()
    {
        SharedPreferences settings = TheChurchApp.getPreferences();
        // RepeatState.valueOf throws IllegalArgumentException if the stored string matches no enum
        // constant.
        repeatState = RepeatState.valueOf(settings.getString(PLAYER_PREF_REPEAT, RepeatState.REPEAT_NONE.toString()));
        isShuffle = settings.getBoolean(PLAYER_PREF_SHUFFLE, false);
    }

    /**
     * Reads only when an ApplicationInstance exists. The playlist is Base64-decoded and
     * deserialized, and shouldAutoPlay is cleared first, so the restored track is prepared and
     * seeked to its saved position but does not start by itself.
     */
    private void loadSavedState()
    {
        playlist.clear();
        SharedPreferences settings = TheChurchApp.getPreferences();
        ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
        if (appInstance != null)
        {
            Log.d(TAG, "Loading saved Audio Player state to Shared Preferences");

            errorCount = settings.getInt(PLAYER_ERROR_COUNT, 0);

            String key = appInstance.getAppKey();
            String encodedPlaylistTracks = settings.getString(String.format(CURRENT_PLAYLIST, key), null);
            if (encodedPlaylistTracks != null)
            {
                ArrayList<AudioTrack> playlistTracks = AudioTrackStore
                        .deserializeAudioTrackArrayList(new String(Base64.decode(encodedPlaylistTracks, Base64.DEFAULT)));
                shouldAutoPlay = false;
                setPlaylist(playlistTracks);
                initializeCurrentTrack();
            }
            currentAudioTrackIndex = settings.getInt(String.format(CURRENT_AUDIO_TRACK_INDEX, key), 0);

            sharingData = AudioLibrary.getSavedSharingData("SharingDataAudioPlayer");
        }
    }

    /**
     * Stores the position and length on the track before telling listeners: duration is kept in
     * seconds, so 245000 ms becomes 245.0, while lastPlayedPosition stays in milliseconds.
     */
    private void notifyCurrentProgress(final AudioTrack audioTrack)
    {
        if (audioTrack != null)
        {
            final int currentMilliseconds = getCurrentPosition();
            final int totalMilliseconds = getDuration();

            audioTrack.duration = ((double)totalMilliseconds)/1000;
            audioTrack.lastPlayedPosition = currentMilliseconds;

            updateListeners(new ListenerCallback()
            {
                @Override
                public void handle(AudioPlayerChangedListener listener)
                {
                    listener.onPositionChanged(audioTrack, currentMilliseconds, totalMilliseconds);
                }
            });
        }
    }

    /**
     * Listeners receive getBufferedPercent, not the raw argument, so a local file or cast session
     * reports 100 whatever exoPlayer gave.
     */
    private void onBufferingUpdate(int bufferedPercent)
    {
        this.bufferedPercent = bufferedPercent;

        final AudioPlayer player = this;
        updateListeners(new ListenerCallback()
        {
            @Override
            public void handle(AudioPlayerChangedListener listener)
            {
                listener.onBufferedChanged(player.getBufferedPercent());
            }
        });
    }

    /**
     * Closes out the finished track, then advances. shouldAutoPlay is set first so the next track
     * starts on its own, and when there is no next track and repeat is off, lock screen controls
     * are released, state saved and the player reset.
     */
    private void onCompletion()
    {
        shouldAutoPlay = true;

        // Update the the last completed track to the beginning position if it has played 98% of the total audio
        final AudioTrack audioTrack = getCurrentAudioTrack();
        if (audioTrack != null)
        {
            // The final position is reported and the tracking data dropped, so the next play of
            // this track creates a new tracking session in trackAnalyticsPlayPosition.
            if (!castActive && audioTrack.playTrackingData != null)
            {
                audioTrack.playTrackingData.trackPlayPosition(audioTrack.lastPlayedPosition);
                audioTrack.playTrackingData = null;
            }

            // lastPlayedPosition is in ms and duration in seconds, hence the × 1000. For a 300 s
            // track, 295000 ms gives 0.983 and rewinds to 0, while 294000 ms gives exactly 0.98
            // and keeps its position; a duration of 0 always rewinds.
            if (audioTrack.duration == 0 || ((audioTrack.lastPlayedPosition / (audioTrack.duration * 1000)) > .98))
            {
                audioTrack.lastPlayedPosition = 0;
            }
            updateListeners(new ListenerCallback()
            {
                @Override
                public void handle(AudioPlayerChangedListener listener)
                {
                    listener.onPlaybackComplete(audioTrack);
                }
            });
        }

        // Pause player
        if (!castActive)
        {
            exoPlayer.a(false);
        }

        setState(MediaPlayerState.PlaybackCompleted);
        setOptionsMenuNowPlayingIcon(null);
        setNotificationIcon(null);

        // Go to next track
        if (hasNextAudioTrack() || repeatState != RepeatState.REPEAT_NONE)
        {
            playNextAudioTrack();
        }
        // Otherwise stop
        else
        {
            setLockscreenControls(null);
            saveState();
            reset();
        }
    }

    /**
     * Called when the media becomes ready while Preparing. A pending cancel stops it; otherwise a
     * queued position for local playback is sought first and onSeekComplete decides whether to
     * play, or with no seek the track starts only if shouldAutoPlay is set.
     */
    private void onPrepared()
    {
        Log.d(TAG, "onPrepared.  Media is ready for playback!");
        updateDuration();

        if (prepareCanceled)
        {
            Log.d(TAG, "Prepare has been canceled");
            stop();
            prepareCanceled = false;
        }
        else
        {
            setState(MediaPlayerState.Prepared);
            // The queued seek is skipped while casting, since the cast receiver handles its own
            // start position.
            if (!castActive && positionToSeekAfterPrepared > 0)
            {
                seekToPosition(positionToSeekAfterPrepared);
            }
            else if (shouldAutoPlay)
            {
                start();
            }
        }
    }

    /**
     * Static entry point that does nothing without an instance, so pausing never builds a player.
     */
    public static void pause()
    {
        if(instance != null)
        {
            AudioPlayer.getInstance().pause(true);
        }
    }

    /**
     * With shouldNotify false the state is written directly, so listeners hear no state change.
     * With true, statePriorToSeek is also set to Paused, so a seek finishing later does not
     * restart playback.
     */
    private void pause(boolean shouldNotify)
    {
        if (state == MediaPlayerState.Started || state == MediaPlayerState.Paused || (state == MediaPlayerState.Prepared && castActive))
        {
            if (castActive)
            {
                CastUtil.pause();
            }
            else
            {
                exoPlayer.a(false);
            }

            if (shouldNotify)
            {
                setState(MediaPlayerState.Paused);
                statePriorToSeek = state;
            }
            else
            {
                state = MediaPlayerState.Paused;
            }


            setLockscreenControlsPlayState(MediaPlayerState.Paused);
            showNotificationWithPlayIcon(NOTIFICATION_ICON_PLAY);
        }
        else if (state == MediaPlayerState.Preparing)
        {
            prepareCanceled = true;
            shouldAutoPlay = false;
            if (castActive)
            {
                onPrepared();
            }

            setLockscreenControlsPlayState(MediaPlayerState.Paused);
            showNotificationWithPlayIcon(NOTIFICATION_ICON_PLAY);
        }
    }

    /**
     * Replaces the whole playlist with this single track and plays it from its last played
     * position.
     */
    private void play(AudioTrack audioTrack)
    {
        reset();
        ArrayList<AudioTrack> audioTracks = new ArrayList<>();
        audioTracks.add(audioTrack);
        setPlaylist(audioTracks);
        playCurrentTrack();
    }

    public void playCurrentTrack()
    {
        playCurrentTrack(false);
    }

    public void playCurrentTrack(boolean seekToBeginning)
    {
        playCurrentTrack(seekToBeginning, true);
    }

    /**
     * If the track's downloaded file is under the app's external media folder and storage
     * permission is missing, only a permission request is made and nothing plays, so the caller
     * has to play again after it is granted.
     */
    private void playCurrentTrack(boolean seekToBeginning, boolean shouldAutoPlay)
    {
        AudioTrack currentTrack = getCurrentAudioTrack();
        if (currentTrack != null)
        {
            // Set the last played position to the beginning (if specified)
            if (seekToBeginning)
            {
                currentTrack.lastPlayedPosition = 0;
            }

            if (currentTrack.downloadedFilePath != null &&
                    currentTrack.downloadedFilePath.contains("/Android/data/lanmetra/media/") &&
                    !TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                TheChurchApp.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else
            {
                this.shouldAutoPlay = shouldAutoPlay;
                // When casting and the receiver already has this track loaded without autoplay
                // wanted, the track is not prepared again; only the menu icon is updated.
                if (!castActive || !isMediaCastLoaded() || this.shouldAutoPlay)
                {
                    initializeCurrentTrack();
                    setLockscreenControls(currentTrack);
                    setNotificationIcon(currentTrack);
                    prepareCurrentTrack();
                }
                setOptionsMenuNowPlayingIcon(currentTrack);
            }
        }
    }

    /**
     * Runs only from Idle or Stopped with a known audio source. If an offline file descriptor
     * opens and playback is local, the path is swapped for its asset URI and marked local; the
     * descriptor is opened only to test that and is closed right away.
     */
    private void prepareCurrentTrack()
    {
        if (getCurrentAudioTrack() == null || getCurrentAudioTrack().getAudioSource() == null ||
                (state != MediaPlayerState.Idle && state != MediaPlayerState.Stopped))
        {
            return;
        }

        String dataSourcePath = getCurrentAudioTrack().getAudioSource();
        Log.d(TAG, "data source file path: " + dataSourcePath);
        AssetFileDescriptor fd = NetUtil.openOfflineFd(TheChurchApp.getAppContext(), dataSourcePath);
        if (fd != null && !castActive)
        {
            dataSourcePath = NetUtil.toAssetUri(dataSourcePath).toString();
            fileIsLocal = true;

            try
            {
                fd.close();
            }
            catch (Exception e)
            {
            }
        }

        lastAnayticsTimestamp = 0;
        setState(MediaPlayerState.Preparing);
        // While casting there is nothing to load locally, so start is called in the Preparing
        // state, which start accepts only when castActive is true.
        if (castActive)
        {
            start();
        }
        else
        {
            g audioSource = buildMediaSource(Uri.parse(dataSourcePath));
            exoPlayer.a(audioSource);
        }
    }

    /**
     * Adopts a session the cast receiver is already running: a live stream is treated as Started
     * and anything else as Paused, then the progress timer is run once.
     */
    private void prepareForMediaCastLoaded()
    {
        setState(CastUtil.isLiveStream() ? MediaPlayerState.Started : MediaPlayerState.Paused);
        updateDuration();
        notifyCurrentProgress(AudioPlayer.getInstance().getCurrentAudioTrack());
        progressTimerRunnable.run();
    }

    /**
     * Releases only when nothing is playing, preparing or seeking and audio focus is not held for
     * a call or a focus loss. State is saved before the playlist is cleared, so the next instance
     * can restore it; persistent listeners are not touched.
     */
    public static void release()
    {
        if (instance != null && !AudioPlayer.getInstance().isInUse() &&
                !AudioPlayer.getInstance().audioFocusManager.inCall && !AudioPlayer.getInstance().audioFocusManager.pausedByFocusLoss)
        {
            // Save state
            instance.saveState();

            // Remove the cast consumer
            AudioPlayer.removeCastConsumer();

            // Unbind the audio service
            instance.unbindAudioService();

            // Cleanup the audio player
            Log.d(TAG, "Releasing Audio Player as the app is closing and it's not in use");
            Log.d(TAG, "mediaPlayer.release");
            instance.stop();
            instance.exoPlayer.e();
            instance.state = MediaPlayerState.End;
            instance.listeners = null;
            instance.resolvedUrls = null;
            // setPlaylist(null) sets the index to -1, and the next line puts it back to 0.
            instance.setPlaylist(null);
            instance.currentAudioTrackIndex = 0;
            instance.remoteControlClient = null;
            instance = null;
        }
    }

    /**
     * Builds the same class-plus-hash key used when adding, removes from the live map only if an
     * instance exists, and always removes from the persistent map.
     */
    public static void removeAudioPlayerChangedListener(AudioPlayerChangedListener listener)
    {
        if (listener != null)
        {
            String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
            if (instance != null && AudioPlayer.getInstance().listeners.containsKey(key))
            {
                AudioPlayer.getInstance().listeners.remove(key);
            }

            if (persistentListeners.containsKey(key))
            {
                persistentListeners.remove(key);
            }
        }
    }

    /**
     * Keeps the current index on the same track where it can. For [A,B,C] at index 2, removing
     * index 1 gives index 1, still C; removing the last track while on it moves the index back by
     * one.
     */
    private void removeAudioTrack(int index)
    {
        if (index >= 0 && index < playlist.size())
        {
            playlist.remove(index);
            if (currentAudioTrackIndex > index || currentAudioTrackIndex >= playlist.size())
            {
                currentAudioTrackIndex--;
            }
            // The last index went with the track. updatePlaylistShuffle reorders the others.
            shuffleOrder.remove(Integer.valueOf(playlist.size()));
            updatePlaylistShuffle();
        }
    }

    /**
     * Does nothing without an instance or registered session listener, so it never builds a
     * player.
     */
    public static void removeCastConsumer()
    {
        if (instance != null &&  AudioPlayer.getInstance().castConsumer != null)
        {
            CastUtil.removeListener(AudioPlayer.getInstance().castConsumer);
            AudioPlayer.getInstance().castConsumer = null;
        }
    }

    /**
     * Clears buffering, scanning and seek memory and brings the player back to Idle. A Seeking
     * state is first turned into Prepared so it passes the list below; Preparing while casting,
     * PlaybackLocationChanged and End are left unchanged.
     */
    private void reset()
    {
        bufferedPercent = 0;
        fastForwardRewindStart = 0;
        statePriorToSeek = MediaPlayerState.Idle;

        if (state == MediaPlayerState.Seeking)
        {
            state = MediaPlayerState.Prepared;
        }

        // Pause any current audio, or drop the local load under way, so that it can't start in
        // place of the next track.
        if (state == MediaPlayerState.Idle || state == MediaPlayerState.Prepared || (state == MediaPlayerState.Preparing && !castActive) ||
                state == MediaPlayerState.Started || state == MediaPlayerState.Paused || state == MediaPlayerState.Stopped ||
                state == MediaPlayerState.PlaybackCompleted || state == MediaPlayerState.Error)
        {
            prepareCanceled = false;
            if (!castActive)
            {
                exoPlayer.d();
                exoPlayer.a(false);
            }
            setState(MediaPlayerState.Idle);
        }
    }

    /**
     * Uses commit, so the write finishes before the method returns.
     */
    private void savePlayerPreferences()
    {
        SharedPreferences settings = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PLAYER_PREF_REPEAT, repeatState.toString());
        editor.putBoolean(PLAYER_PREF_SHUFFLE, isShuffle);
        editor.commit();
    }

    /**
     * Writes the playlist, index and error count under the app-key-based names. When a
     * single-track playlist has completed, a null playlist and index -1 are saved, so nothing is
     * restored next time.
     */
    private void saveState()
    {
        isSavingState = true;
        lastStateSavedTimestamp = System.currentTimeMillis();

        boolean isError = state == MediaPlayerState.PlaybackCompleted && playlist.size() <= 1;

        // Saves when tracks exist, or when errors have reached the limit so the raised error count
        // is kept. It reads the app key from ApplicationInstance.getCurrentInstance without a null
        // check.
        if (playlist.size() > 0 || isUnrecoverableError())
        {
            ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
            String appKey = appInstance.getAppKey();

            ArrayList<AudioTrack> currentPlaylist = isError ? null : playlist;
            String serializedPlaylist = AudioTrackStore.serializeAudioTrackArrayList(currentPlaylist);
            String encodedPlaylist = Base64.encodeToString(serializedPlaylist.getBytes(), Base64.DEFAULT);

            // Save playlist and current track to Shared Preferences
            SharedPreferences settings = TheChurchApp.getPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(String.format(CURRENT_AUDIO_TRACK_INDEX, appKey),
                    isError ? -1 : currentAudioTrackIndex);
            editor.putString(String.format(CURRENT_PLAYLIST, appKey), encodedPlaylist);
            editor.putInt(PLAYER_ERROR_COUNT, errorCount);
            editor.commit();

            // Save sharing data to Shared Preferences
            AudioLibrary.saveSharingData("SharingDataAudioPlayer", sharingData);
        }

        isSavingState = false;
    }

    /**
     * Loads the track's album art and, once it arrives, adds it to the lock screen metadata with
     * editMetadata(false), which keeps the title and artist already set.
     */
    private void setLockscreenAlbumArt(AudioTrack track)
    {
        if (track != null)
        {
            final ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
            String url = track.getAlbumArtSource();
            if (StringUtils.isNotEmpty(url))
            {
                ImageLoader.loadIntoList(bitmapList, url, true, new ImageLoader.ImageLoadListener()
                {
                    @Override
                    public void imageDownloadFailed(ImageView v)
                    {

                    }

                    @Override
                    public void imageLoadComplete(ImageView v, boolean isSynchronous)
                    {
                        if (bitmapList.size() > 0)
                        {
                            Bitmap original = bitmapList.get(0);
                            if (remoteControlClient != null)
                            {
                                remoteControlClient.editMetadata(false)
                                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, ImageUtil.AsyncImageUtil.copyAsync(original))
                                        .apply();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * With casting active or no track, the lock screen client and media button receiver are
     * unregistered and dropped. Otherwise the receiver is registered, the client is created once
     * with a broadcast to AudioIntentReceiver, and editMetadata(true) replaces the old title and
     * artist.
     */
    private void setLockscreenControls(final AudioTrack track)
    {
        if (castActive || track == null)
        {
            if (remoteControlClient != null)
            {
                setLockscreenControlsPlayState(MediaPlayerState.Stopped);

                /* Release the lock screen controls */
                AudioManager mgr = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                mgr.unregisterMediaButtonEventReceiver(audioButtonReceiverComponent);
                mgr.unregisterRemoteControlClient(remoteControlClient);
                remoteControlClient = null;
            }
        }
        else
        {
            /* Build the PendingIntent for the remote control client */
            AudioManager mgr = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            mgr.registerMediaButtonEventReceiver(audioButtonReceiverComponent);

            /* Assign the track to the remote control client */
            if (remoteControlClient == null)
            {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(audioButtonReceiverComponent);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                mgr.registerRemoteControlClient(remoteControlClient);
            }

            /* Add the track's media information to the lock screen controls */
            setLockscreenControlsPlayState(MediaPlayerState.Started);
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

            RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.title);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, track.getSubtitle());
            metadataEditor.apply();

            setLockscreenAlbumArt(track);
        }
    }

    /**
     * Ignored while casting. If no client exists and Started is requested, the controls are built
     * for the current track, which sets the playing state once the client exists.
     */
    private void setLockscreenControlsPlayState(MediaPlayerState playState)
    {
        if (!castActive)
        {
            if (remoteControlClient != null)
            {
                switch (playState)
                {
                    case Started:
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        break;
                    case Paused:
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case Stopped:
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        break;
                }
            }
            else if (playState == MediaPlayerState.Started)
            {
                setLockscreenControls(getCurrentAudioTrack());
            }
        }
    }

    /**
     * A null track clears the notification image; otherwise the album art is loaded and passed to
     * the service once it arrives, if the service is still bound.
     */
    private void setNotificationIcon(AudioTrack track)
    {
        if (track != null)
        {
            final ArrayList<Bitmap> bitmapList = new ArrayList<>();
            String url = track.getAlbumArtSource();
            if (StringUtils.isNotEmpty(url))
            {
                ImageLoader.loadIntoList(bitmapList, url, true, new ImageLoader.ImageLoadListener()
                {
                    @Override
                    public void imageDownloadFailed(ImageView v)
                    {

                    }

                    @Override
                    public void imageLoadComplete(ImageView v, boolean isSynchronous)
                    {
                        if (bitmapList.size() > 0)
                        {
                            Bitmap original = bitmapList.get(0);
                            if (audioService != null)
                            {
                                audioService.showNotificationWithIcon(ImageUtil.AsyncImageUtil.copyAsync(original));
                            }
                        }
                    }
                });
            }
        }
        else if (audioService != null)
        {
            audioService.showNotificationWithIcon(null);
        }
    }

    /**
     * A null track clears the now-playing menu icon. Non-square art is center-cropped and scaled
     * to a square of the menu item size by ThumbnailUtils.extractThumbnail, while square art is
     * used as loaded.
     */
    private void setOptionsMenuNowPlayingIcon(AudioTrack track)
    {
        if (track != null)
        {
            final ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
            String url = track.getAlbumArtSource();
            if (StringUtils.isNotEmpty(url))
            {
                final int iconSize = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.action_bar_menu_item_size);
                ImageLoader.loadIntoListSized(bitmapList, url, false, new ImageLoader.ImageLoadListener()
                {
                    @Override
                    public void imageDownloadFailed(ImageView v)
                    {

                    }

                    @Override
                    public void imageLoadComplete(ImageView v, boolean isSynchronous)
                    {
                        if (bitmapList.size() > 0)
                        {
                            Bitmap initialBitmap = bitmapList.get(0);
                            Bitmap bitmap = initialBitmap.getWidth() != initialBitmap.getHeight() ?
                                ThumbnailUtils.extractThumbnail(initialBitmap, iconSize, iconSize) :
                                initialBitmap;

                            Drawable bitmapDrawable = new BitmapDrawable(
                                    TheChurchApp.getAppContext().getResources(),
                                    bitmap);
                            AppInfo.setNowPlayingIcon(bitmapDrawable);
                        }
                    }

                }, iconSize);
            }
        }
        else
        {
            AppInfo.setNowPlayingIcon((Drawable) null);
        }
    }

    private void showNotificationWithPlayIcon(int icon)
    {
        if (audioService != null)
        {
            audioService.showNotificationWithPlayIcon(icon);
        }
    }

    /**
     * Sends the current track to the cast receiver and reports Started if the receiver already
     * shows it loaded, or Preparing until onCastPlaybackStateUpdated reports playing. It assumes a
     * current track exists.
     */
    private void startCast()
    {
        getCurrentAudioTrack().castAudio(sharingData);
        setState(isMediaCastLoaded() ? MediaPlayerState.Started : MediaPlayerState.Preparing);
        progressTimerRunnable.run();
    }

    /**
     * When the service is not yet connected, the binding is rebuilt and start is tried again after
     * 100 ms; the retry goes back through start's state checks, so it is skipped if the state
     * changed meanwhile.
     */
    private void startMediaPlayer()
    {
        // If the audio service is not bound, rebind it and retry starting shortly afterwards
        if (audioService == null)
        {
            unbindAudioService();
            bindAudioService();
            new Handler().postDelayed(new Runnable()
                                      {
                                          @Override
                                          public void run()
                                          {
                                              start();
                                          }
                                      }
                    ,
                    100);
        }
        // Otherwise, the audio service is bound and we are free to start audio playback
        else
        {
            Log.d(TAG, "mediaPlayer.start (from state = " + state + ")");
            exoPlayer.a(true);
            setState(MediaPlayerState.Started);

            // Start the audio player service
            audioService.startService(new Intent(TheChurchApp.getAppContext(), AudioPlayerService.class));

            // Set the lock screen controls to the current position
            setLockscreenControlsPlayState(MediaPlayerState.Started);

            // Set the notification play/pause icon
            showNotificationWithPlayIcon(NOTIFICATION_ICON_PAUSE);

            // Seek to the position if necessary
            if (positionToSeekAfterPrepared > 0)
            {
                seekToPosition(positionToSeekAfterPrepared);
            }

            // Activate the progress timer
            progressTimerHandler.removeCallbacks(progressTimerRunnable);
            progressTimerRunnable.run();
        }
    }

    /**
     * Creates tracking data for the track on first use, then records the current position and the
     * time, so the progress timer waits a full interval before the next report.
     */
    private void trackAnalyticsPlayPosition(AudioTrack track)
    {
        if (track.playTrackingData == null)
        {
            track.playTrackingData = new PlayTrackingData(track);
        }

        track.playTrackingData.trackPlayPosition(track.lastPlayedPosition);
        lastAnayticsTimestamp = System.currentTimeMillis();
    }

    /**
     * Ends and stops the service before unbinding, then clears the lock screen controls. It
     * unbinds through the static instance's connection object.
     */
    private void unbindAudioService() {
        if (audioService != null)
        {
            audioService.onStop();
            audioService.stopSelf();
        }

        if (audioServiceBound)
        {
            TheChurchApp.getAppContext().unbindService(instance.onService);
            audioServiceBound = false;
        }

        setLockscreenControls(null);
    }

    /**
     * Local duration is read from exoPlayer; while casting it is updated only when the receiver
     * has this track loaded, and otherwise the old value stays.
     */
    private void updateDuration()
    {
        if (castActive)
        {
            if (isMediaCastLoaded())
            {
                duration = CastUtil.getRemotePosition();
            }
        }
        else
        {
            duration = (int) exoPlayer.h();
        }
    }

    /**
     * Runs the callback for every listener in map order, which a HashMap leaves undefined; after
     * release the map is null and nothing runs.
     */
    private void updateListeners(ListenerCallback callback) {
        if (listeners != null) {
            for (Map.Entry<String, AudioPlayerChangedListener> entry : listeners.entrySet()) {
                callback.handle(entry.getValue());
            }
        }
    }

    private HashMap<String, Uri> resolvedUrls;

    public void dismissNotification()
    {
        if (audioService != null)
        {
            audioService.showNotification(false);
        }
    }

    /**
     * Clearing the start time first makes isScanning false, so onSeekComplete applies its restart
     * logic instead of only notifying listeners.
     */
    public void endScan()
    {
        Log.d(TAG, "endScan");
        fastForwardRewindStart = 0;
        onSeekComplete();
    }

    /**
     * Converts the buffer percentage into milliseconds of the track: 50% of a 200000 ms track
     * gives 100000.
     */
    public int getBuffered()
    {
        double bufferedPercentage = ((double)getBufferedPercent()/100);
        return (int)(bufferedPercentage * getDuration());
    }

    public int getBufferedPercent()
    {
        return fileIsLocal || castActive ? 100 : bufferedPercent;
    }

    /**
     * Returns null for an index of -1 or past the end, which is the case after an empty
     * setPlaylist or release.
     */
    public AudioTrack getCurrentAudioTrack()
    {
        if (currentAudioTrackIndex >= 0 && currentAudioTrackIndex < playlist.size())
        {
            return AudioLibrary.getAudioTrack(playlist.get(currentAudioTrackIndex));
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns 0 in Preparing, Error, End and PlaybackLocationChanged, where no position is read
     * from the player or the receiver.
     */
    public int getCurrentPosition()
    {
        if (state == MediaPlayerState.Idle || state == MediaPlayerState.Prepared || state == MediaPlayerState.Started ||
                state == MediaPlayerState.Paused || state == MediaPlayerState.Stopped || state == MediaPlayerState.Seeking ||
                state == MediaPlayerState.PlaybackCompleted)
        {
            return castActive ? CastUtil.getPlaybackPosition() : (int)exoPlayer.i();
        }
        else
        {
            return 0;
        }
    }

    public int getDuration()
    {
        return duration;
    }

    public List<AudioTrack> getPlaylist() {
        return playlist;
    }

    public int getPlaylistPosition()
    {
        return currentAudioTrackIndex;
    }

    public RepeatState getRepeatState() {
        return repeatState;
    }

    public SharingData getSharingData() {
        return sharingData;
    }

    public MediaPlayerState getState() {
        return state;
    }

    /**
     * In shuffle mode the test uses the position within shuffleOrder, not the playlist index: with
     * 4 tracks and shuffleIndex 3 there is no next track, whatever the current index.
     */
    public boolean hasNextAudioTrack()
    {
        return (isShuffle && playlist.size() > shuffleIndex + 1) || (!isShuffle && playlist.size() > currentAudioTrackIndex + 1);
    }

    public boolean hasPlaylist() {
        return playlist.size() > 0;
    }

    public boolean hasPreviousAudioTrack()
    {
        return (isShuffle && shuffleIndex > 0) || (!isShuffle && currentAudioTrackIndex > 0);
    }

    public boolean isInUse()
    {
        return state == MediaPlayerState.Seeking || state == MediaPlayerState.Preparing || state == MediaPlayerState.Started;
    }

    @Override
    public boolean isMediaInUse()
    {
        return isInUse();
    }

    @Override
    public boolean isMediaPlaybackLocationLocal()
    {
        return !castActive;
    }

    /**
     * Only playlists of zero or one track can count as complete: true when there is no track, the
     * error limit is reached, or the player is idle, completed or stopped with the track rewound
     * to 0.
     */
    public boolean isPlaybackCompleted()
    {
        final AudioTrack audioTrack = getCurrentAudioTrack();
        final boolean isComplete = state == MediaPlayerState.Idle || state == MediaPlayerState.PlaybackCompleted ||
                state == MediaPlayerState.Stopped;

        return playlist.size() <= 1 && (audioTrack == null || isUnrecoverableError() ||
                (isComplete && audioTrack.lastPlayedPosition <= 0));
    }

    /**
     * Preparing, Seeking, Error, End and PlaybackLocationChanged are excluded before exoPlayer is
     * asked. While casting, Started with the track loaded on the receiver also counts as playing.
     */
    public boolean isPlaying()
    {
        // check states prior to calling on media player
        return (state == MediaPlayerState.Idle || state == MediaPlayerState.Prepared || state == MediaPlayerState.Started ||
                state == MediaPlayerState.Paused || state == MediaPlayerState.Stopped || state == MediaPlayerState.PlaybackCompleted)
                && ((castActive && state == MediaPlayerState.Started && isMediaCastLoaded()) || exoPlayer.b());
    }

    public boolean isPrepared()
    {
        return state == MediaPlayerState.Prepared || state == MediaPlayerState.Started || state == MediaPlayerState.Paused ||
                state == MediaPlayerState.PlaybackCompleted;
    }

    public boolean isScanning()
    {
        return fastForwardRewindStart != 0;
    }

    public boolean isShuffle() {
        return isShuffle;
    }

    /**
     * With MAX_ERROR_COUNT 2, this is true from the second error in a row.
     */
    public boolean isUnrecoverableError()
    {
        return errorCount >= MAX_ERROR_COUNT;
    }

    /**
     * Acts on the player only when the deleted file is the one now playing from local storage: it
     * pauses quietly, saves as completed, which for a one-track playlist clears the saved
     * playlist, then stops. Listeners are told in every case.
     */
    public void localFileHasBeenDeleted(final AudioTrack track)
    {
        if (track.matches(getCurrentAudioTrack()) && fileIsLocal)
        {
            pause(false);
            setState(MediaPlayerState.PlaybackCompleted);
            saveState();
            if (playlist.size() == 1) {
                setPlaylist(null);
            }
            stop();
        }

        updateListeners(new ListenerCallback()
        {
            @Override
            public void handle(AudioPlayerChangedListener listener)
            {
                listener.onLocalAudioTrackDeleted(track, AudioPlayer.this);
            }
        });

    }

    /**
     * Maps the focus manager's request onto the player: Started resumes, Paused uses the static
     * pause and Stopped stops.
     */
    @Override
    public void onAudioFocusRequestedState(MediaPlayerState state)
    {
        switch (state)
        {
            case Started:
                AudioPlayer.getInstance().resumeCurrentTrack();
                break;
            case Paused:
                AudioPlayer.pause();
                break;
            case Stopped:
                stop();
                break;
        }
    }

    @Override
    public void onAudioFocusRequestedVolume(float volume)
    {
        exoPlayer.a(volume);
    }

    /**
     * If casting turns on and the receiver already has this track, its state is adopted.
     * Otherwise, when the playback location really changes on a prepared track, whether it was
     * playing is kept, the track is stopped on the old side and then replayed from its saved
     * position on the new side.
     */
    @Override
    public void onCastEnabled(boolean isEnabled)
    {
        if (isEnabled && isMediaCastLoaded())
        {
            castActive = isEnabled;
            prepareForMediaCastLoaded();
        }
        else
        {
            if (isPrepared() && castActive != isEnabled)
            {
                shouldAutoPlay = isPlaying();
                // PlaybackLocationChanged is one of stop's accepted states, so the next call
                // always runs; castActive is switched only afterwards, so stop acts on the old
                // location.
                state = MediaPlayerState.PlaybackLocationChanged;
                stop();
            }

            castActive = isEnabled;

            if (!isEnabled || shouldAutoPlay)
            {
                playCurrentTrack(false, shouldAutoPlay);
            }
        }
    }

    /**
     * Setting Error before reset makes reset's state list match, so the player always goes back to
     * Idle.
     */
    @Override
    public void onCastErrorCancelClicked()
    {
        setState(MediaPlayerState.Error);
        reset();
    }

    @Override
    public void onCastErrorRetryClicked()
    {
        start();
    }

    @Override
    public boolean onCastErrorWillShowDialog()
    {
        return isMediaCastActive();
    }

    /**
     * Events are ignored unless the receiver is playing this track's URL, so status for other
     * media on the receiver cannot change local state.
     */
    @Override
    public void onCastPlaybackStateUpdated(int playbackState, boolean hasChanged)
    {
        if (isMediaCastActive())
        {
            switch (playbackState)
            {
                case MediaStatus.PLAYER_STATE_IDLE:
                    // Only an idle status whose reason is "finished" counts as the end of the track.
                    // Other idle reasons are ignored.
                    if (CastUtil.getRemoteMediaClient().i() == MediaStatus.IDLE_REASON_FINISHED)
                    {
                        onCompletion();
                    }
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    // The first playing or buffering status ends Preparing; if autoplay was not
                    // wanted, it is paused right away.
                    if (state == MediaPlayerState.Preparing)
                    {
                        onPrepared();
                        if (!shouldAutoPlay)
                        {
                            pause();
                        }
                    }
                    else if (state == MediaPlayerState.Seeking)
                    {
                        onSeekComplete();
                    }
                    else if (state != MediaPlayerState.Started)
                    {
                        setState(MediaPlayerState.Started);
                        progressTimerRunnable.run();
                    }
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    if (state == MediaPlayerState.Seeking)
                    {
                        onSeekComplete();
                    }
                    else if (state != MediaPlayerState.Paused)
                    {
                        setState(MediaPlayerState.Paused);
                    }
                    break;
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {

    }

    /**
     * error.a holds the error type; the matching accessor gives the exception whose message is
     * logged. The counter goes up before isUnrecoverableError is checked, so the second error in a
     * row triggers the drop.
     */
    @Override
    public void onPlayerError(com.google.android.exoplayer2.d_2 error)
    {
        String errorString = "";
        switch (error.a)
        {
            case 0: // source error
                errorString = error.a().getMessage();
                break;
            case 1: // renderer error
                errorString = error.b().getMessage();
                break;
            case 2: // unexpected error
                errorString = error.c().getMessage();
                break;
        }
        Log.e(TAG, "A media player error has occurred.\n\tError: " +
                Integer.toString(error.a) + "\n\tReason: " + errorString);
        errorCount++;
        setState(MediaPlayerState.Error);

        boolean nextTrackAvailable = true;
        // After MAX_ERROR_COUNT (2) errors in a row the failing track is dropped. Before that, the
        // same track is retried through playCurrentTrack. setPlaylist resets the counter, and so
        // does a drop that leaves a next track to play.
        if (isUnrecoverableError())
        {
            nextTrackAvailable = hasNextAudioTrack();
            removeAudioTrack(currentAudioTrackIndex);
            if (nextTrackAvailable)
            {
                errorCount = 0;
            }
            saveState();
        }

        // Error is one of reset's accepted states, so the player returns to Idle and
        // playCurrentTrack can prepare again. When the dropped track was the last one, nothing
        // further is played.
        reset();
        if (nextTrackAvailable)
        {
            playCurrentTrack();
        }
    }

    /**
     * Only state codes 3 and 4 are handled. Ready leads to onPrepared only while Preparing, so
     * becoming ready again after a seek or buffering does not re-run it.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        switch (playbackState)
        {
            case 3: // ready
                if (state == MediaPlayerState.Preparing)
                {
                    onPrepared();
                }
                break;
            case 4: // ended
                onCompletion();
                break;
        }
    }

    /**
     * For local playback this callback marks the end of a seek when the player is in Seeking.
     */
    @Override
    public void onPositionDiscontinuity()
    {
        if (getState() == MediaPlayerState.Seeking)
        {
            onSeekComplete();
        }
    }

    /**
     * During a scan only listeners are told. Otherwise continuePlaying is true for the seek queued
     * before play; for example, prior state Started with no queued seek sets Paused and calls
     * start, while a prior Paused simply goes back to Paused.
     */
    public void onSeekComplete()
    {
        if (!isScanning())
        {
            boolean continuePlaying = positionToSeekAfterPrepared > 0 && (statePriorToSeek == MediaPlayerState.Prepared ||
                    statePriorToSeek == MediaPlayerState.Idle);
            AudioTrack currentAudioTrack = getCurrentAudioTrack();
            if (currentAudioTrack != null)
            {
                currentAudioTrack.lastPlayedPosition = continuePlaying ? positionToSeekAfterPrepared : getCurrentPosition();
            }
            positionToSeekAfterPrepared = -1;

            if (statePriorToSeek != state && (statePriorToSeek == MediaPlayerState.Started || continuePlaying))
            {
                Log.d(TAG, "Seek complete! Restarting.");
                // start refuses the Seeking state, so Paused is set directly first.
                state = MediaPlayerState.Paused; // set state prior to calling start
                if (continuePlaying && !shouldAutoPlay)
                {
                    if (isPlaying())
                    {
                        pause();
                    }
                }
                else
                {
                    start();
                }
            }
            else if (statePriorToSeek != MediaPlayerState.Idle)
            {
                state = statePriorToSeek;
            }
        }

        final AudioPlayer player = this;
        updateListeners(new ListenerCallback()
        {
            @Override
            public void handle(AudioPlayerChangedListener listener)
            {
                listener.onSeekComplete(player);
            }
        });
    }

    @Override
    public void onTimelineChanged(p p, Object o)
    {

    }

    public void play(AudioTrack audioTrack, SharingData sharingData)
    {
        this.sharingData = sharingData;
        play(audioTrack);
    }

    /**
     * REPEAT_ONE replays the same index, a next track advances both counters, and REPEAT_ALL wraps
     * to 0. In shuffle mode the index is then taken from shuffleOrder, and every chosen track
     * plays from its start.
     */
    public void playNextAudioTrack() {
        boolean shouldPlay = false;
        if (repeatState == RepeatState.REPEAT_ONE)
        {
            shouldPlay = true;
            stop();
        }
        else if (hasNextAudioTrack())
        {
            shouldPlay = true;
            stop();
            shuffleIndex++;
            currentAudioTrackIndex++;
        }
        else if (repeatState == RepeatState.REPEAT_ALL)
        {
            shouldPlay = true;
            stop();
            shuffleIndex = 0;
            currentAudioTrackIndex = 0;
        }

        if (shouldPlay)
        {
            if (isShuffle)
            {
                currentAudioTrackIndex = shuffleOrder.get(shuffleIndex);
            }

            playCurrentTrack(true);
        }
    }

    /**
     * Steps back one place in shuffleOrder or the playlist and plays that track from the start; it
     * does nothing on the first track.
     */
    public void playPreviousAudioTrack() {
        if (hasPreviousAudioTrack())
        {
            stop();
            if (isShuffle)
            {
                shuffleIndex--;
                currentAudioTrackIndex = shuffleOrder.get(shuffleIndex);
            }
            else
            {
                currentAudioTrackIndex--;
            }
            playCurrentTrack(true);
        }
    }

    /**
     * Does nothing while playing, preparing or seeking. A prepared track is started where it is,
     * and anything else goes through the full playCurrentTrack load.
     */
    public void resumeCurrentTrack()
    {
        if (!isInUse()) {
            if (isPrepared()) {
                start();
            } else {
                playCurrentTrack();
            }
        }
    }

    /**
     * Writes the track as Base64 of its serialized form into the given editor; the caller must
     * commit or apply the editor.
     */
    public void saveAudioTrack(String key, AudioTrack track, SharedPreferences.Editor editor)
    {
        String trackStr = AudioTrack.serialize(track);
        String encodedTrack = Base64.encodeToString(trackStr.getBytes(), Base64.DEFAULT);
        Log.d(TAG, "Saving track: " + key);
        editor.putString(key, encodedTrack);
    }

    /**
     * Moves by the growing scan step within the buffered range. Forward is capped at the buffered
     * limit and backward at 0, and reaching either edge ends the scan: 500 ms back by 1000 gives
     * 0, which calls endScan instead of seeking.
     */
    public void scan(boolean shouldRewind)
    {
        if (getBuffered() > 0) {
            int amount = getFastForwardRewindAmount();
            int position = getCurrentPosition();
            int buffered = getBuffered();
            Log.i(TAG, "amount=" + amount + ", position=" + position + ", reverse=" + shouldRewind);

            if (shouldRewind) {
                position = Math.max(position - amount, 0);
            } else {
                position = Math.min(position + amount, buffered);
            }

            if (position > 0 && position < buffered) {
                seekToPosition(position);
            }
            else
            {
                endScan();
            }
        }
    }

    /**
     * Ignored for negative positions and in states where the media is not ready. The state before
     * the seek is kept only for the first seek of a series, so several scan steps all return to
     * the state the scan began in.
     */
    public void seekToPosition(final int position)
    {
        if (position >= 0 && (state == MediaPlayerState.Prepared || state == MediaPlayerState.Started ||
                state == MediaPlayerState.Paused || state == MediaPlayerState.PlaybackCompleted || state == MediaPlayerState.Seeking))
        {
            if (state != MediaPlayerState.Seeking)
            {
                statePriorToSeek = state;
                setState(MediaPlayerState.Seeking);
            }

            // Seek
            if (castActive)
            {
                CastUtil.seekTo(position);
            }
            else
            {
                Log.d(TAG, "mediaPlayer.seekTo: " + Integer.toString(position));
                exoPlayer.a((long) position);
            }
        }
    }

    /**
     * Copies the tracks and resets the index, error count and shuffle order to 0..n-1. An empty or
     * null list leaves the index and shuffle position at -1, so getCurrentAudioTrack returns null.
     */
    public void setPlaylist(List<AudioTrack> tracks)
    {
        playlist.clear();
        if (tracks != null && !tracks.isEmpty())
        {
            playlist.addAll(tracks);

            errorCount = 0;
            currentAudioTrackIndex = 0;
            shuffleIndex = 0;
            shuffleOrder = new ArrayList<Integer>(playlist.size());
            for (int i = 0; i < playlist.size(); i++)
            {
                shuffleOrder.add(i);
            }
        }
        else
        {
            currentAudioTrackIndex = -1;
            shuffleIndex = -1;
        }
    }

    /**
     * Unlike toggleRepeatState it writes nothing to preferences, so loadPlayerPreferences reads
     * back the stored value the next time an instance is built.
     */
    public void setRepeatState(RepeatState repeatState) {
        this.repeatState = repeatState;
    }

    /**
     * Only a real change reorders and saves, so the current shuffle order is kept when the value
     * is set to what it already is.
     */
    public void setShuffle(boolean shuffle)
    {
        if (isShuffle != shuffle)
        {
            isShuffle = shuffle;
            updatePlaylistShuffle();
            savePlayerPreferences();
        }
    }

    /**
     * Listeners are told only when the state actually changes; the direct writes to state
     * elsewhere in this class skip them.
     */
    public void setState(final MediaPlayerState state)
    {
        if (this.state != state)
        {
            Log.d(TAG, "Notifying listeners of state change: " + this.state + "-->" + state);
            this.state = state;

            updateListeners(new ListenerCallback()
            {
                @Override
                public void handle(AudioPlayerChangedListener listener)
                {
                    listener.onPlayerStateChanged(state);
                }
            });
        }
    }

    public void show(Context context)
    {
        AudioHandler.createHandlerForLoadedAudio().navigate(context);
    }

    /**
     * Start is allowed from Prepared, Paused or PlaybackCompleted, and from Preparing only while
     * casting, since prepareCurrentTrack starts the cast during Preparing. Focus is requested
     * before playback in both cases.
     */
    public void start()
    {
        if (state != MediaPlayerState.Prepared && state != MediaPlayerState.Paused && state != MediaPlayerState.PlaybackCompleted &&
                (state != MediaPlayerState.Preparing || !castActive))
        {
            Log.d(TAG, "Could not start from state = " + state);
        }
        else
        {
            audioFocusManager.requestAudioFocus();

            // If cast is active, start casting
            if (castActive)
            {
                startCast();
            }
            // Otherwise, start the media player locally
            else
            {
                startMediaPlayer();
            }
        }
    }

    /**
     * Ignores positions past the end. In shuffle mode shuffleIndex moves to where that track sits
     * in shuffleOrder, so next and previous continue from there, and the track plays from its
     * start.
     */
    public void startPlaylistAtPosition(int position, SharingData sharingData) {

        this.sharingData = sharingData;
        if (position < playlist.size())
        {
            stop();
            currentAudioTrackIndex = position;
            if (isShuffle)
            {
                shuffleIndex = shuffleOrder.indexOf(position);
            }

            playCurrentTrack(true);
        }
    }

    /**
     * Preparing is stoppable only while casting, since a local load under way is handled by reset.
     * Duration, buffer and scan values are cleared so nothing carries over to the next track.
     */
    public void stop()
    {
        if (state == MediaPlayerState.Started || state == MediaPlayerState.PlaybackCompleted ||
                state == MediaPlayerState.PlaybackLocationChanged || state == MediaPlayerState.Paused ||
                state == MediaPlayerState.Prepared || state == MediaPlayerState.Stopped ||
                (state == MediaPlayerState.Preparing && castActive))
        {
            // Remove Audio Focus
            audioFocusManager.abandonAudioFocus();

            if (!castActive)
            {
                exoPlayer.d();
                exoPlayer.a(false); // nor plays when ready, which isPlaying reads
            }
            setState(MediaPlayerState.Stopped);
            bufferedPercent = 0;
            duration = -1;
            fastForwardRewindStart = 0;

            // Set the stopped state for lock screen controls
            setLockscreenControlsPlayState(MediaPlayerState.Stopped);

            // Set the play/pause state for the notification
            showNotificationWithPlayIcon(NOTIFICATION_ICON_PLAY);
        }
    }

    @Override
    public String toString()
    {
        return String.format("%s\n\tPlaylist Count: %d\n\tCurrent Track Index: %d\n\tCurrent Track Duration: %d" +
                        "\n\tCurrent Track Position: %d\n\tBuffered Percent: %d\n\tState: %s",
                TAG, playlist.size(), currentAudioTrackIndex, duration, getCurrentPosition(), bufferedPercent, state.toString());
    }

    /**
     * Cycles NONE, ALL, ONE and back to NONE, then saves the choice.
     */
    public void toggleRepeatState()
    {
        if (repeatState == RepeatState.REPEAT_NONE)
        {
            repeatState = RepeatState.REPEAT_ALL;
        }
        else if (repeatState == RepeatState.REPEAT_ALL)
        {
            repeatState = RepeatState.REPEAT_ONE;
        }
        else
        {
            repeatState = RepeatState.REPEAT_NONE;
        }

        savePlayerPreferences();
    }

    /**
     * Records an event only for local playback and only once tracking data exists, which the
     * progress timer creates on the first tick of a track.
     */
    public void trackAnalyticsEvent(String event)
    {
        if (!castActive)
        {
            AudioTrack track = getCurrentAudioTrack();
            long position = getCurrentPosition();
            if (track != null && track.playTrackingData != null)
            {
                track.playTrackingData.trackEvent(event, position);
            }
        }
    }

    /**
     * Keeps the playing track first in the order: with [0,1,2,3] and track 2 current, 2 is
     * removed, the rest shuffled, for example to [3,0,1], and 2 put back in front as [2,3,0,1],
     * with shuffleIndex 0.
     */
    public void updatePlaylistShuffle()
    {
        if (playlist.size() > 1 && currentAudioTrackIndex >= 0 && isShuffle)
        {
            shuffleOrder.remove(Integer.valueOf(currentAudioTrackIndex));
            Collections.shuffle(shuffleOrder);
            shuffleOrder.add(0, currentAudioTrackIndex);
            shuffleIndex = 0;
        }
    }

    /**
     * Callbacks run on whatever thread triggers updateListeners, in no fixed order across
     * listeners.
     */
    public interface AudioPlayerChangedListener
    {
        void onBufferedChanged(int percent);
        void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer player);
        void onPlaybackComplete(AudioTrack track);
        void onPlayerStateChanged(MediaPlayerState state);
        void onPositionChanged(AudioTrack track, int position, int duration);
        void onSeekComplete(AudioPlayer audioPlayer);
    }

    /**
     * Base class with a no-op handle; each notifier overrides it to call one listener method.
     */
    private class ListenerCallback
    {
        public void handle(AudioPlayerChangedListener listener) {}
    }

    public static enum RepeatState
    {
        REPEAT_NONE,
        REPEAT_ONE,
        REPEAT_ALL
    }
}
