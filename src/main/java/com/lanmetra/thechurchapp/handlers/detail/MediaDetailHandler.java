/*
 * Extends the detail handler with audio and video media, a date and extra subtitle rows, and picks
 * images for display and for casting. After parsing, onParseCompleted marks the data downloaded,
 * builds the cast images, then decides whether the video is playable. That is settled directly
 * when media already holds a video item; otherwise unresolvedVideoUrl is resolved asynchronously
 * and the result is added to media. Either way, the fragment's content is initialized only after
 * that decision is recorded, and only if its view exists.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.ImageUrlStore.ImageType;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.net.UriListener;
import com.lanmetra.util.net.UriResolver;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handler for detailed media view
 *
 */
public class MediaDetailHandler extends DetailHandler {
    private static String TAG = "MediaDetailHandler";
    @Expose
    public MediaSet media;
    /**
     * Extra subtitle rows read from the "extraSubtitles" key; getExtraSubtitle places them after
     * the formatted date when one is set.
     */
    @Expose
    @SerializedName("extraSubtitles")
    public List<String> alternativeRows = null;
    @Expose
    public Date date = null;
    // used for CAST images
    public ImageSet castImages;
    // sapId for video
    public String videoSapId;
    // image urls looked up by image type
    public ImageUrlStore imageResourceSet = null;
    /**
     * Video address that still needs resolving; it is cleared once resolution finishes, so later
     * checks do not resolve it again.
     */
    public URL unresolvedVideoUrl = null;
    public VideoHandler videoHandler = null;
    /**
     * Both flags change only together, through setHasPlayableVideoUrl; isVideoUrlResolved stays
     * false until playability is known.
     */
    private boolean hasPlayableVideoUrl = false;
    private boolean isVideoUrlResolved = false;

    public MediaDetailHandler() {
        type = HandlerType.MediaDetail;
        alternativeRows = new ArrayList<String>();
    }

    /**
     * Builds one cast image for each CastUtil size that yields a URL, calling getImageUrl with
     * preferPoster set so album art is tried first; sizes with no URL are skipped.
     */
    private void initializeCastImages() {
        castImages = new ImageSet();
        for (int i = 0; i < CastUtil.imageSizes.length; i++) {
            URL url = getImageUrl(true, CastUtil.imageSizes[i]);
            if (url != null) {
                castImages.addItem(url, CastUtil.imageSizes[i], null);
            }
        }
    }

    /**
     * Calling getFragment creates the fragment if needed, but its content is initialized only when
     * its view already exists.
     */
    private void initializeFragmentContent() {
        HandlerFragment fragment = getFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.initializeContent();
        }
    }

    /**
     * Settles the answer without network work where possible: an existing video item, or an
     * earlier positive result, means playable, and no unresolved URL means not playable. Only when
     * a URL awaits resolution does it return false, which tells onParseCompleted to resolve
     * asynchronously.
     */
    private boolean isVideoUrlResolved() {
        if (!isVideoUrlResolved) {
            if (hasPlayableVideoUrl || (media != null && media.getVideoMediaItem() != null)) {
                setHasPlayableVideoUrl(true);
            } else if (unresolvedVideoUrl == null) {
                setHasPlayableVideoUrl(false);
            }
        }
        return isVideoUrlResolved;
    }

    /**
     * A resolved address without a file extension counts as not playable. Otherwise it is added to
     * media, and playability depends on whether media now yields a video item. Both the callback
     * and the empty-URL branch end by initializing fragment content.
     */
    private void resolvePlayableVideoUrlAsync() {
        final String uri = (unresolvedVideoUrl != null) ? unresolvedVideoUrl.toString() : null;
        if (StringUtils.isNotEmpty(uri)) {
            new UriResolver(new UriListener() {
                @Override
                public void onResolved(Uri uri) {
                    String extension = NetworkUtil.getExtension(uri);
                    if (extension == null) {
                        setHasPlayableVideoUrl(false);
                    } else {
                        MediaDetailHandler.this.media.addItem(NetUtil.toUrl(uri.toString()), extension);
                        setHasPlayableVideoUrl(MediaDetailHandler.this.media.getVideoMediaItem() != null);
                    }
                    unresolvedVideoUrl = null;
                    initializeFragmentContent();
                }
            }).start(uri);
        } else {
            setHasPlayableVideoUrl(false);
            initializeFragmentContent();
        }
    }

    /**
     * Records the result and marks it final, which stops isVideoUrlResolved from evaluating again.
     */
    private void setHasPlayableVideoUrl(boolean hasPlayable) {
        hasPlayableVideoUrl = hasPlayable;
        isVideoUrlResolved = true;
    }

    public String getAudioSapId() {
        if (media != null) {
            MediaItem m = media.getAudioMediaItem();
            if (m != null) {
                return m.sapId;
            }
        }
        return null;
    }

    public URL getAudioUrl() {
        return (media != null) ? media.getAudioUrl() : null;
    }

    /**
     * Falls back to the first extra subtitle, which is the formatted date when date is set.
     */
    public String getCastSubtitle() {
        return (StringUtils.isNotEmpty(subtitle)) ? subtitle : getExtraSubtitle(0);
    }

    /**
     * Duration comes only from the audio item; it is 0 when there is no media or no audio item.
     */
    public int getDurationMsec() {
        if (media != null) {
            MediaItem m = media.getAudioMediaItem();
            if (m != null) {
                return m.duration;
            }
        }
        return 0;
    }

    /**
     * Index 0 is the long-format date when a date exists, which moves the alternative rows down by
     * one. With a date, index 2 returns alternativeRows[1]; without one, index 2 returns
     * alternativeRows[2]. Indexes past the end return null.
     */
    public String getExtraSubtitle(int index) {
        // Show date first if present
        if (date != null) {
            if (index == 0) {
                return DateFormat.getDateInstance(DateFormat.LONG).format(date);
            } else {
                --index;
            }
        }

        // Show alternative rows or null if none
        if (index < alternativeRows.size()) {
            String alternative = alternativeRows.get(index);
            return alternative;
        } else {
            return null;
        }
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaDetailFragment(this);
        }
        return fragment;
    }

    /**
     * Tries the image URL store first, in the order poster, image, album art, or album art,
     * poster, image when preferPoster is set. If the store exists but has none of these, the
     * result is null with no fallback. Without a store, the first media item carrying images is
     * used when preferPoster is set or images is null. Otherwise the top-level images are used,
     * and the URL best suited to maxEdge is picked.
     */
    public URL getImageUrl(boolean preferPoster, int maxEdge) {
        ImageSet imageSet = null;
        if (imageResourceSet != null) {
            ImageType[] types = new ImageType[] {
                    ImageType.POSTERIMAGE,
                    ImageType.IMAGE,
                    ImageType.ALBUMART };
            // with preferPoster the lookup starts at the album art and wraps around
            final int startTypeIndex = preferPoster ? 2 : 0;
            URL url = null;
            for (int i = 0; i < types.length; ++i) {
                int index = ((startTypeIndex + i) % types.length);
                url = imageResourceSet.getUrl(types[index]);
                if (url != null) {
                    return url;
                }
            }
            return url;
        } else if (media != null && (preferPoster || images == null)) {
            for (int i = 0; i < media.size(); i++) {
                MediaItem m = media.get(i);
                if (m.images != null) {
                    imageSet = m.images;
                    break;
                }
            }
        }
        if (imageSet == null) {
            imageSet = images;
        }
        return (imageSet != null) ? imageSet.getOptimalUrlForWidth(maxEdge) : null;
    }

    /**
     * Reuses the base intent but targets MediaDetailActivity, so the orientation-aware fullscreen
     * activity hosts the view.
     */
    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        intent.setClass(context, MediaDetailActivity.class);
        return intent;
    }

    @Override
    public ContentParser getParser() {
        return new MediaDetailParser();
    }

    /**
     * Fills a video item's missing sapId from videoSapId and stores it on the item, so later calls
     * return the same value.
     */
    public String getVideoSapId() {
        if (media != null) {
            MediaItem m = media.getVideoMediaItem();
            if (m != null) {
                if (m.sapId == null) {
                    m.sapId = videoSapId;
                }
                return m.sapId;
            }
        }
        return null;
    }

    public URL getVideoUrl() {
        return (media != null) ? media.getVideoUrl() : null;
    }

    public boolean hasAudio() {
        return (getAudioUrl() != null);
    }

    public boolean hasPlayableVideoUrl() {
        return hasPlayableVideoUrl;
    }

    /**
     * Reflects the resolution result, so it stays false until the check in onParseCompleted or the
     * asynchronous resolution marks the video playable.
     */
    public boolean hasVideo() {
        return hasPlayableVideoUrl();
    }

    /**
     * Downloadability is taken from the audio item; without one it is false.
     */
    public boolean isDownloadable() {
        if (media != null) {
            MediaItem m = media.getAudioMediaItem();
            if (m != null) {
                return m.downloadable;
            }
        }
        return false;
    }

    /**
     * Order matters here: cast images are built from the parsed images before the fragment is
     * initialized, and content initialization waits until video playability is known.
     */
    @Override
    protected void onParseCompleted() {
        dataState = DataState.DOWNLOAD_COMPLETE;
        initializeCastImages();
        if (isVideoUrlResolved()) {
            initializeFragmentContent();
        } else {
            resolvePlayableVideoUrlAsync();
        }
    }
}
