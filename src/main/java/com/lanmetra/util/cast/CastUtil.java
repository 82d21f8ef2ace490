/*
 * Static entry point for all Cast use in the app, built on the shared CastContext, from which the
 * current session, remote media client, device and media info are read on each call. Loading media
 * goes through a PendingCast: it is held while no session client exists or while the content URL's
 * Content-Type is probed. It is then loaded, and it is re-sent when a session starts. Metadata
 * written by buildMetadata carries custom sapSenderUID, sapPlayTracking and sapSharing entries;
 * isOwnSender, getPlayTrackingData and buildHandlerFromCast read them back. init must run first to
 * register the cast state listener and the two built-in session listeners. pendingMedia,
 * savedPosition and listeners are shared static state.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.audio.AudioHandler;
import com.lanmetra.thechurchapp.handlers.audio.AudioTrack;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.LangUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.net.JsonResolver;
import com.lanmetra.util.net.MapListener;
import com.lanmetra.util.trigger.TriggerKey;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CastUtil {

    /********** CONST **********/

    public static String TAG = CastUtil.class.getSimpleName();


    /********** PRIVATE MEMBERS **********/

    private static List<CastSessionListener> listeners = new ArrayList<>();
    /**
     * Media waiting for a session or a content-type probe. isCastActive clears it when nothing
     * plays or is paused, and updatePlayerState clears it once the receiver is buffering.
     */
    private static PendingCast pendingMedia = null;
    /**
     * A value of -1 means no saved seek. seekTo(30000) makes getPlaybackPosition return 30000
     * until a non-buffering state resets it to -1.
     */
    private static int savedPosition = -1;
    /**
     * Index 0 is the small size and index 1 the large one. They are read from app resources when
     * the class loads, so the app instance must exist before CastUtil is first used.
     */
    public static final int[] imageSizes = new int[] {TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.cast_image_small), TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.cast_image_large)};

    /**
     * Returns true if our app is the current active Cast sender
     */
    public static boolean isOwnSender() {

        // Compares this app's id with the sapSenderUID string that buildMetadata puts into every
        // metadata it builds.
        return CastUtil.getMediaInfo() != null && AppInfo.getAppId().equals(CastUtil.getMediaInfo().e().a("sapSenderUID"));
    }

    /**
     * Returns the MediaInfo for the current casting content
     */
    public static MediaInfo getMediaInfo() {

        MediaInfo mediaInfo = null;
        // Any failure, including having no remote client, yields null instead of an exception.
        try {
            mediaInfo = CastUtil.getRemoteMediaClient().g();
        } catch (Exception ex) {
        }

        return mediaInfo;
    }

    /**
     * Returns the PlayTracking data associated with the current Cast activity. Used for tracking.
     */
    public static PlayTrackingData getPlayTrackingData() {
        // The JSON comes from the sapPlayTracking entry buildMetadata writes; with no media info,
        // the result is null.
        return CastUtil.getMediaInfo() != null ? PlayTrackingData.fromJson(CastUtil.getMediaInfo().e().a("sapPlayTracking")) : null;
    }


    /**
     * Returns true if the receiver is playing its media
     */
    public static boolean isLiveStream() {
        return CastUtil.getRemoteMediaClient() != null && CastUtil.getRemoteMediaClient().h() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public static boolean isCastActive() {

        // Besides answering, this clears any pending media and saved position when the session is
        // neither playing nor paused.
        boolean res = CastUtil.isMediaPlaying() || CastUtil.isMediaPaused();

        if (!res) {
            pendingMedia = null;
            savedPosition = -1;
        }

        return res;
    }

    /**
     * Returns true if cast functionality is enabled
     */
    public static boolean isCastAvailable() {
        return AppInfo.isCastEnabled(TheChurchApp.getInstance());
    }

    /**
     * Maps a metadata media type to a device capability: movie needs video out, music track needs
     * audio out. Any other type, or no device, gives false.
     */
    public static boolean supportsCapability(int type) {

        boolean res = false;
        CastDevice device = CastUtil.getCastDevice();

        if (device != null) {
            switch (type) {
                case MediaMetadata.MEDIA_TYPE_MOVIE:
                    type = CastDevice.CAPABILITY_VIDEO_OUT;
                    break;
                case MediaMetadata.MEDIA_TYPE_MUSIC_TRACK:
                    type = CastDevice.CAPABILITY_AUDIO_OUT;
                    break;
                default:
                    type = -1;
                    break;
            }

            res = type != -1 && device.a(type);
        }

        return res;
    }

    /**
     * Adds a CastButton to a menu resource item
     */
    public static void addCastButton(Menu menu, Context context) {

        // The early return on an existing route item means repeated calls on the same menu add at
        // most one cast button.
        if (!CastUtil.isCastAvailable() || menu.findItem(R.id.media_route_menu_item) != null) {
            return;
        }

        // The context must be an AppCompatActivity; any other context throws ClassCastException
        // here.
        MenuInflater inflater = ((AppCompatActivity) context).getMenuInflater();
        inflater.inflate(R.menu.cast_action_provider, menu);

        CastButtonFactory.setUpMediaRouteButton(TheChurchApp.getInstance(), menu, R.id.media_route_menu_item);
    }

    /**
     * The listener is registered with the session manager, with the current client if one exists,
     * and with the local list. Adding the same listener twice puts it in the list twice, so it is
     * notified twice.
     */
    public static void addListener(CastSessionListener castSessionListener) {
        CastUtil.getCastContext().b().a(castSessionListener, CastSession.class);

        if (CastUtil.getRemoteMediaClient() != null) {
            CastUtil.getRemoteMediaClient().a(castSessionListener);
        }

        listeners.add(castSessionListener);
    }

    public static boolean isPlaying(String contentId) {

        return isPlayingUrl(contentId, false);
    }

    /**
     * With pending true, a held pending content id takes priority over the receiver's URL.
     * contentId must not be null, because equals is called on it.
     */
    public static boolean isPlayingUrl(String contentId, boolean pending) {

        boolean res = false;

        if (CastUtil.isCastAvailable()) {
            String url = CastUtil.getMediaInfo() != null ? CastUtil.getMediaInfo().b() : null;

            if (pending && CastUtil.pendingMedia != null && CastUtil.pendingMedia.contentId != null) {
                url = CastUtil.pendingMedia.contentId;
            }

            res = url != null && contentId.equals(url);
        }

        return res;
    }

    /**
     * Plays media to the cast device.
     *
     * @param url           media url
     * @param metadata      MediaMetadata object
     * @param autoPlay      autoplay after loading
     * @param startPosition start position
     */
    public static void loadMedia(String url, MediaMetadata metadata, boolean autoPlay, int startPosition) {

        PendingCast cast = new PendingCast(url, metadata, autoPlay, startPosition);
        castPendingMedia(cast);
    }

    /**
     * Registers the cast state listener and the session listeners
     */
    public static void init() {

        // Registration order: the one-shot state listener, then the listener that re-sends pending
        // media on session start, then the tracking listener.
        if (isCastAvailable()) {
            CastContext.getSharedInstance(TheChurchApp.getInstance()).a(castStateListener);
            CastUtil.addListener(CastUtil.resumeListener);
            CastUtil.addListener(CastUtil.trackingListener);
        }
    }

    /**
     * Remove this listener from listening to cast events
     */
    public static void removeListener(CastSessionListener item) {
        // The list removal drops only the first occurrence of a listener that was added more than
        // once.
        CastUtil.getCastContext().b().b(item, CastSession.class);

        if (CastUtil.getRemoteMediaClient() != null) {
            CastUtil.getRemoteMediaClient().b(item);
        }

        listeners.remove(item);
    }

    /**
     * The load steps are: defer while there is no client, skip when the content is already loaded,
     * reject unsupported media, probe the content type, then load.
     */
    private static void castPendingMedia(final PendingCast pending) {

        if (pending != null) {
            // When a session counts as active but there is no client yet, the media is stashed and
            // resumeListener sends it once a session starts.
            if (CastUtil.isCastActive() && CastUtil.getRemoteMediaClient() == null) {
                pendingMedia = pending;
                return;
            }

            try {
                // If no content id is given, or this content is already on the receiver, nothing
                // is reloaded; playback is only resumed when autoPlay asks for it.
                if (CastUtil.getRemoteMediaClient().q() && (pending.contentId == null || CastUtil.isPlaying(pending.contentId))) {
                    if (CastUtil.getRemoteMediaClient().q() && CastUtil.getRemoteMediaClient().l() && pending.autoPlay) {
                        CastUtil.getRemoteMediaClient().b();
                    }
                    return;
                }

                // Unsupported media is rejected through notifyListeners with code 2100, which
                // raises the retry dialog for listeners whose callbacks allow it.
                if (pending.metadata != null && !CastUtil.supportsCapability(pending.metadata.b())) {
                    CastUtil.notifyListeners(2100);
                    return;
                }

                // The media is stored before the asynchronous probe, so isPlayingUrl with pending
                // true already matches it.
                pendingMedia = pending;

                JsonResolver resolver = new JsonResolver(new MapListener() {
                    @Override
                    public void onResult(Map<String, List<String>> headerFields) {

                        // Only the first Content-Type header value is used; missing headers or an
                        // empty list give null.
                        String contentType = headerFields != null && headerFields.get("Content-Type") != null && headerFields.get("Content-Type").size() > 0 ? headerFields.get("Content-Type").get(0) : null;

                        try {
                            if (contentType != null) {
                                MediaInfo mediaInfo = new MediaInfo.Builder(pending.contentId)
                                        .a(contentType)
                                        .a(pending.metadata)
                                        .a(MediaInfo.STREAM_TYPE_BUFFERED)
                                        .a();
                                CastUtil.getRemoteMediaClient().a(mediaInfo, pending.autoPlay, pending.startPosition);
                            } else {
                                // A missing content type takes the same 2100 path as a failed
                                // load.
                                throw new Exception();
                            }
                        } catch (Exception ex) {
                            CastUtil.notifyListeners(2100);
                        }
                    }
                });

                resolver.start(pending.contentId);
            } catch (Exception ex) {
                Log.d(TAG, "unable to cast media");
            }
        }
    }

    public static CastContext getCastContext() {
        return CastContext.getSharedInstance(TheChurchApp.getInstance());
    }

    public static void seekTo(int position) {

        try {
            // The target is saved before the seek request, so getPlaybackPosition reports it even
            // if the request throws.
            CastUtil.savedPosition = position;
            CastUtil.getRemoteMediaClient().a(position);
        } catch (Exception ex) {
        }
    }

    public static RemoteMediaClient getRemoteMediaClient() {

        // Without a current session, this returns null.
        return CastUtil.getCastSession() != null ? CastUtil.getCastSession().a() : null;
    }

    public static String getDeviceName() {
        return CastUtil.isCastAvailable() && CastUtil.getCastDevice() != null ? CastUtil.getCastDevice().c() : null;
    }

    public static int getPlaybackPosition() {

        int playbackPosition = 0;

        try {
            // A saved seek position wins over the client's position; any failure gives 0.
            playbackPosition = CastUtil.savedPosition > -1 ? CastUtil.savedPosition : (int) CastUtil.getRemoteMediaClient().d();
        } catch (Exception ex) {
        }

        return playbackPosition;
    }

    public static void pause() {

        try {
            CastUtil.getRemoteMediaClient().a();
        } catch (Exception ex) {
        }
    }

    public static boolean isRemoteMediaFlagSet() {

        boolean res = false;

        try {
            res = CastUtil.getRemoteMediaClient().k();
        } catch (Exception ex) {
        }

        return res;
    }

    public static boolean isSeekSupported() {

        return CastUtil.isFeatureSupported(MediaStatus.COMMAND_SEEK);
    }

    public static boolean isMediaPlaying() {

        return CastUtil.isCastAvailable() && CastUtil.getCastSession() != null && CastUtil.getCastSession().e();
    }

    public static boolean isMediaPaused() {

        return CastUtil.isCastAvailable() && CastUtil.getCastSession() != null && CastUtil.getCastSession().f();
    }

    public static int getRemotePosition() {

        int remotePosition = -1;

        try {
            // Unlike getPlaybackPosition, this ignores the saved seek and gives -1 on failure.
            remotePosition = (int) CastUtil.getCastSession().a().e();
        } catch (Exception ex) {
        }

        return remotePosition;
    }

    /**
     * Rebuilds a player handler from the media currently on the receiver, reading back the same
     * keys buildMetadata writes. Movie content gives a VideoHandler, music-track content gives an
     * AudioHandler with a one-track playlist, and any other type or no media gives null.
     */
    public static ActionHandler buildHandlerFromCast() {

        ActionHandler res = null;

        if(CastUtil.getMediaInfo() != null) {
            int contentType = CastUtil.getMediaInfo().e().b();
            URL url = LangUtil.toUrl(CastUtil.getMediaInfo().b());
            String title = CastUtil.getMediaInfo().e().a("com.google.android.gms.cast.metadata.TITLE");
            // The subtitle key depends on the type the same way as in buildMetadata, so a music
            // track's subtitle comes back from its artist entry.
            String subtitle = CastUtil.getMediaInfo().e().a(contentType == MediaMetadata.MEDIA_TYPE_MOVIE ? "com.google.android.gms.cast.metadata.SUBTITLE" : "com.google.android.gms.cast.metadata.ARTIST");
            ImageSet imageSet = CastUtil.webImagesToImageSet(CastUtil.getMediaInfo().e().e());
            PlayTrackingData trackingData = PlayTrackingData.fromJson(CastUtil.getMediaInfo().e().a("sapPlayTracking"));
            SharingData sharingData = SharingData.deserialize(CastUtil.getMediaInfo().e().a("sapSharing"));

            switch (contentType) {
                case MediaMetadata.MEDIA_TYPE_MOVIE:
                    res = new VideoHandler.Builder(url).setCastTitle(title).setCastSubtitle(subtitle).setCastImages(imageSet).setTitle(title).setPlayTrackingData(trackingData).setSharingData(sharingData).build();
                    break;
                case MediaMetadata.MEDIA_TYPE_MUSIC_TRACK:
                    res = AudioHandler.createHandlerForLoadedAudio();
                    AudioTrack track = new AudioTrack();
                    track.title = title;
                    track.artist = subtitle;
                    track.media = new MediaSet();
                    track.media.addItem(url, (String) null);
                    // The rebuilt track is marked not downloadable, and it carries the images read
                    // from the receiver.
                    track.media.getAudioMediaItem().downloadable = false;
                    track.media.getAudioMediaItem().images = imageSet;
                    track.playTrackingData = trackingData;
                    ArrayList<AudioTrack> playlist = new ArrayList<>();
                    playlist.add(track);

                    ((AudioHandler) res).playlist = playlist;
                    ((AudioHandler) res).sharingData = sharingData;
                    break;
            }
        }

        return res;
    }

    /**
     * Builds the metadata sent with each cast. It always stamps this app's id under sapSenderUID,
     * so isOwnSender can recognise the media later. Tracking and sharing data are added only when
     * they are non-null.
     */
    public static MediaMetadata buildMetadata(int type, String title, String subtitle, ImageSet imageSet, PlayTrackingData playTrackingData, SharingData sharingData) {

        MediaMetadata metadata = new MediaMetadata(type);

        if (title != null) {
            metadata.a("com.google.android.gms.cast.metadata.TITLE", title);
        }

        if (subtitle != null) {
            metadata.a(type == MediaMetadata.MEDIA_TYPE_MOVIE ? "com.google.android.gms.cast.metadata.SUBTITLE" : "com.google.android.gms.cast.metadata.ARTIST", subtitle);
        }

        // Images are added in imageSizes order; with a null ImageSet, none are added.
        ArrayList<WebImage> images = CastUtil.imageSetToWebImages(imageSet);

        if (images != null) {
            for (WebImage image : images) {
                metadata.a(image);
            }
        }

        metadata.a("sapSenderUID", AppInfo.getAppId());

        if (playTrackingData != null) {
            metadata.a("sapPlayTracking", playTrackingData.toJson());
        }

        if (sharingData != null) {
            metadata.a("sapSharing", SharingData.serialize(sharingData));
        }

        return metadata;
    }

    private static final CastStateListener castStateListener = new CastStateListener() {

        @Override
        public void onCastStateChanged(int newState) {

            // The first state other than 1 fires the GOOGLECAST trigger, and then the listener
            // unregisters itself, so the trigger fires at most once per registration.
            if (newState != 1) {
                ApplicationInstance.getCurrentInstance().getTriggerHandler().handleTrigger(TriggerKey.GOOGLECAST, R.id.media_route_button);
                CastUtil.getCastContext().b(castStateListener);
            }
        }
    };

    /**
     * This listener overrides only the session-started method and has no callback. On session
     * start it re-sends held media instead of doing the base class's client registration and
     * enable callback.
     */
    private static final CastSessionListener resumeListener = new CastSessionListener() {
        @Override
        public void a(CastSession session, String sessionID) {

            // cast any pending media
            if (CastUtil.pendingMedia != null) {
                CastUtil.castPendingMedia(CastUtil.pendingMedia);
            }
        }
    };

    /**
     * This listener forwards state changes to a CastTracker. The tracker refuses error dialogs, so
     * notifyListeners shows nothing through it.
     */
    private static final CastSessionListener trackingListener = new CastSessionListener(new CastTracker());

    private static ImageSet webImagesToImageSet(List<WebImage> webImages) {

        ImageSet imageSet = null;

        if (webImages != null) {
            imageSet = new ImageSet();

            // The i-th image is paired with imageSizes[i], so extra images are dropped: three
            // images give two entries. An unparsable URL leaves its size empty.
            for (int i = 0; i < webImages.size() && i < CastUtil.imageSizes.length; i++) {
                URL url = LangUtil.toUrl(webImages.get(i).getUrl().toString());

                if (url != null) {
                    imageSet.addItem(url, CastUtil.imageSizes[i], null);
                }
            }
        }

        return imageSet;
    }

    private static ArrayList<WebImage> imageSetToWebImages(ImageSet imageSet) {

        ArrayList<WebImage> webImages = null;

        if (imageSet != null) {
            webImages = new ArrayList<>();

            // One URL is chosen per size; sizes with no URL are skipped, so the list may be
            // shorter than imageSizes. The same URL can appear twice if it is best for both sizes.
            for (int i = 0; i < CastUtil.imageSizes.length; i++) {
                String url = NetUtil.toStringOr(imageSet.getOptimalUrlForWidth(CastUtil.imageSizes[i]), null);
                Uri uri = url != null ? Uri.parse(url) : null;

                if (uri != null) {
                    WebImage webImage = new WebImage(uri);
                    webImages.add(webImage);
                }
            }
        }

        return webImages;
    }

    private static CastSession getCastSession() {

        return CastUtil.getCastContext().b().b();
    }

    private static CastDevice getCastDevice() {

        return CastUtil.getCastSession() != null ? CastUtil.getCastSession().b() : null;
    }

    private static boolean isFeatureSupported(long feature) {

        boolean res = false;

        try {
            // Any failure, such as no client or no status, counts as not supported.
            res = CastUtil.getRemoteMediaClient().f().a(feature);
        } catch (Exception ex) {
        }

        return res;
    }

    public static void notifyListeners(int error) {

        // Each registered listener gets the error with the current session; only those whose
        // callbacks agree show a dialog.
        for (CastSessionListener item : listeners) {
            item.a(CastUtil.getCastSession(), error);
        }
    }

    public static int updatePlayerState() {

        // With no client, the state stays UNKNOWN and no shared state is touched.
        int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;

        if (CastUtil.getRemoteMediaClient() != null) {
            playerState = CastUtil.getRemoteMediaClient().h();

            // A non-buffering state ends the saved seek. Buffering means a load has reached the
            // receiver, so the pending media is dropped.
            if (playerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                savedPosition = -1;
            } else {
                pendingMedia = null;
            }
        }

        return playerState;
    }

    /**
     * Object to keep track of the pending media item if a remote cast is being initialized
     */
    public static class PendingCast {

        public String contentId;
        public MediaMetadata metadata;
        public boolean autoPlay;
        public int startPosition;

        public PendingCast(String contentId, MediaMetadata metadata, boolean autoPlay, int startPosition) {
            this.contentId = contentId;
            this.metadata = metadata;
            this.autoPlay = autoPlay;
            this.startPosition = startPosition;
        }
    }
}
