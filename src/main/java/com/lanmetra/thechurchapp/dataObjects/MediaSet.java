/*
 * Collects equivalent renditions of one piece of media and picks the preferred audio or video one.
 * Each item's format is either given directly to addItem or resolved from the backend's format
 * string the first time a preference lookup reaches it. Audio and video each rank formats in a
 * per-instance list built on first use. The item whose format ranks highest in that list wins.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * A MediaSet can include multiple URL endpoints (versioned or otherwise equivalent, things like video & audio versions of the same content
 */
@SuppressWarnings("serial")
public class MediaSet extends ArrayList<MediaSet.MediaItem> {

	/**
	 * This is a non-static inner class, so each instance needs an enclosing MediaSet;
	 * CreateMediaItem supplies one.
	 */
	public class MediaItem {
		@Expose
		public URL url;

		@Expose
		@SerializedName("format")
		public String formatString; // this is what the backend sends over

		public MediaFormat format = null;

		@Expose
		public boolean downloadable = true;

		@Expose
		@SerializedName("sapid")
		public String sapId;
		
		@Expose
		public ImageSet images = null;
		
		@Expose
		public int duration;
		
		// checks both the format and the formatString
		public void ensureFormat(MediaFormat defaultFormat) {
			// Runs only once per item: after the first call the format is set, and later defaults
			// are ignored.
			if (format == null) {
				format = defaultFormat;
				if (StringUtils.isNotEmpty(formatString)) {
					char formatStringFirstChar = formatString.charAt(0);
					if (formatStringFirstChar >= '0' && formatStringFirstChar <= '9') {
						// Enum names cannot start with a digit, so a value such as 3gp becomes
						// _3gp and, upper-cased, matches _3GP. The prefix stays in formatString
						// afterwards.
						formatString = "_" + formatString;
					}

					// valueOf throws if formatString names no known format;
					// the default format is kept then
					try {
						format = MediaFormat.valueOf(formatString.toUpperCase());
					} catch (Exception ex) {
						;
					}
				}
			}
		}
	}

	// this is used for sorting and picking media...

	public enum MediaFormat {
		_3GP, M3U8, M4A, M4V, MP3, MP4, RTSP, UNKNOWN_AUDIO, UNKNOWN
	};

	private class MediaPreference {
		MediaFormat format;
		boolean isVideo;
		boolean isSupported;

		public MediaPreference(MediaFormat format, boolean isVideo, boolean isSupported) {
			this.format = format;
			this.isVideo = isVideo;
			this.isSupported = isSupported;
		}
	}

	private MediaPreference audioPreferenceList[] = null;
	private MediaPreference videoPreferenceList[] = null;

	// earlier entries are preferred
	private void ensureAudioPreferences() {
		if (audioPreferenceList == null) {
			audioPreferenceList = new MediaPreference[] {
					new MediaPreference(MediaFormat.MP3, false, true),
					new MediaPreference(MediaFormat.M4A, false, true),
					new MediaPreference(MediaFormat.UNKNOWN_AUDIO, false, true),
					new MediaPreference(MediaFormat.UNKNOWN, false, true),
			};
		}
	}

	private void ensureVideoPreferences() {
		if (videoPreferenceList == null) {
			videoPreferenceList = new MediaPreference[] {
					new MediaPreference(MediaFormat.RTSP, true, true),
					new MediaPreference(MediaFormat.MP4, true, true),
					new MediaPreference(MediaFormat.M3U8, true, true),
					new MediaPreference(MediaFormat.M4V, true, true),
					new MediaPreference(MediaFormat._3GP, true, true),
					new MediaPreference(MediaFormat.UNKNOWN, true, true) };
		}
	}

	/**
	 * A lower index in the list means higher preference. An item whose format is absent from the
	 * list is skipped, and on equal rank the earlier item is kept because the comparison is
	 * strict. Example for audio with items M4A then MP3: M4A takes rank 1, then MP3 at rank 0
	 * replaces it. Returns null for an empty set or when no format matches.
	 */
	private MediaItem getPreferredMediaItem(MediaPreference[] preferencesList) {
		MediaItem bestMediaItem = null;
		int bestPrefValue = Integer.MAX_VALUE;
		for (int mediaIndex = 0; mediaIndex < this.size(); mediaIndex++) {
			MediaItem mediaItem = this.get(mediaIndex);

			// make sure the format is resolved from formatString, defaulting to UNKNOWN
			mediaItem.ensureFormat(MediaFormat.UNKNOWN);
			for (int prefIndex = 0; prefIndex < preferencesList.length; prefIndex++) {
				if (preferencesList[prefIndex].format == mediaItem.format) {
					if (preferencesList[prefIndex].isSupported && prefIndex < bestPrefValue) {
						bestMediaItem = mediaItem;
						bestPrefValue = prefIndex;
					}
					break;
				}
			}
		}
		return bestMediaItem;
	}

	public void addItem(URL mediaUrl, MediaFormat format) {
		if (mediaUrl != null && StringUtils.isNotEmpty(mediaUrl.toString())) {
			MediaItem item = new MediaItem();
			item.url = mediaUrl;
			// Because the format is set here, ensureFormat leaves it untouched.
			item.format = format;
			this.add(item);
		}
	}

	public void addItem(URL mediaUrl, String formatString) {
		if (mediaUrl != null && StringUtils.isNotEmpty(mediaUrl.toString())) {
			MediaItem item = new MediaItem();
			item.url = mediaUrl;
			item.formatString = formatString;
			this.add(item);
		}
	}

	public MediaItem getAudioMediaItem() {
		this.ensureAudioPreferences();
		return this.getPreferredMediaItem(this.audioPreferenceList);
	}

	public URL getAudioUrl() {
		MediaItem mediaItem = getAudioMediaItem();
		return mediaItem != null ? mediaItem.url : null;
	}

	public MediaItem getVideoMediaItem() {
		this.ensureVideoPreferences();
		return this.getPreferredMediaItem(this.videoPreferenceList);
	}

	public URL getVideoUrl() {
		MediaItem mediaItem = getVideoMediaItem();
		return mediaItem != null ? mediaItem.url : null;
	}

	public MediaItem CreateMediaItem() {
		return new MediaItem();
	}
}
