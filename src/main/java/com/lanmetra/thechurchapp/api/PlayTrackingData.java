/*
 * Reports audio or video playback to the server callback url. The reports are a one-time new-play
 * record, play and pause events, and which five-minute segments of the media have been reached.
 * The media constructors set up a play id and the one-time play record. The first valid position
 * report sends that record and then drops it. Only the @Expose fields make up the JSON posted for
 * positions and the form read back by fromJson.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.audio.AudioTrack;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.NetUtil;

import java.util.ArrayList;

public class PlayTrackingData {
    public static final String EVENT_PLAY = "play";
    public static final String EVENT_PAUSE = "pause";

    private PlayInstance playInstance = null;
    private String callbackUrl = null;

    /**
     * Set on each position report to whether the device was offline at that moment, since an
     * offline report is queued and sent later.
     */
    @Expose
    public boolean isOffline;
    @Expose
    public long segmentLength; // in msec
    /**
     * Indexes of the segments reached, in reporting order. Consecutive repeats are not added, but
     * a return to an earlier segment is.
     */
    @Expose
    public ArrayList<Integer> segmentLog;
    @Expose
    public String playId;

    /**
     * Serialized with a plain Gson, so all of its fields are written and sapId appears as "sapid".
     */
    private class PlayInstance
    {
        public String playId;
        @SerializedName("sapid")
        public String sapId;
        public String url;
        public String format;
    }

    public PlayTrackingData() { }

    public PlayTrackingData(AudioTrack audioTrack) {
        this.initialize();

        playInstance.sapId = audioTrack.getSapId();
        playInstance.url = audioTrack.getAudioUrlString();
        playInstance.format = "audio";
    }

    public PlayTrackingData(VideoHandler NativeVideoHandler) {
        this.initialize();

        playInstance.sapId = NativeVideoHandler.getSapId();
        playInstance.url = NativeVideoHandler.getFeedUri().toString();
        playInstance.format = "video";
    }

    /**
     * Objects made here or by the no-argument constructor have no play record, so they never send
     * the new-play request.
     */
    public static PlayTrackingData fromJson(String json) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, PlayTrackingData.class);
    }

    public String toJson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }

    private String getCallbackUrl()
    {
        if(this.callbackUrl == null)
        {
            this.callbackUrl = LanmetraApi.getInstance().getCallbackUrl();
        }
        return this.callbackUrl;
    }

    private void initialize() {
        // The play id is the device's unique id and the current time in milliseconds, joined by a
        // dot.
        this.playId = AppInfo.getUniqueId() + "." + System.currentTimeMillis();
        this.segmentLength = 300000; // 5 min
        this.segmentLog = new ArrayList<Integer>();

        this.playInstance = new PlayInstance(); // used to flag this as a new play event, and must only be used once per instance
        this.playInstance.playId = this.playId;
    }

    private void trackPlayInstance() {
        String callbackUrl = this.getCallbackUrl();
        if(callbackUrl != null) {
            String url = String.format("%splay/track", callbackUrl);
            String json = new GsonBuilder().create().toJson(this.playInstance);
            // The key "NewPlay.<playId>" keeps this record separate from position reports, which
            // use the bare play id.
            String keyName = String.format("NewPlay.%s", this.playId);

            // With a retry count of 0, a failed post is not re-queued, though an offline one is
            // queued under its key.
            AsyncDataUploader.upload(url, json, keyName, 0);
        }
    }

    public void trackEvent(String event, long positionMillisec) {
        String callbackUrl = this.getCallbackUrl();
        if(callbackUrl != null) {
            String url = String.format("%splay/event", callbackUrl);
            String json = String.format("{\"playId\":\"%s\",\"event\":\"%s\", \"position\":%d}", this.playId, event, positionMillisec);
            // Without a key, an event raised while offline is not queued and is lost.
            String keyName = null;

            AsyncDataUploader.upload(url, json, keyName, 0);
        }
    }

    public void trackPlayPosition(long positionMillisec) {
        String callbackUrl = this.getCallbackUrl();
        if(positionMillisec >= 0 && callbackUrl != null) {

            if(this.playInstance != null) {
                this.trackPlayInstance();
                this.playInstance = null;
            }

            // Example: with segments of 300000 ms, position 650000 gives segment 2. Later
            // positions up to 899999 also give 2 and send nothing.
            int segment = (int)(positionMillisec / this.segmentLength);
            if(this.segmentLog.size() == 0 ||
                    segment != this.segmentLog.get(this.segmentLog.size() - 1)) {

                this.segmentLog.add(segment);
                this.isOffline = !NetUtil.isNetworkConnected();

                String url = String.format("%splay/position", callbackUrl);
                String json = this.toJson();
                // Keyed by play id, so when several reports queue up offline only the newest stays
                // in the queue, and it carries the full segment log.
                String keyName = this.playId;
                AsyncDataUploader.upload(url, json, keyName, 0);
            }
        }
    }
}
