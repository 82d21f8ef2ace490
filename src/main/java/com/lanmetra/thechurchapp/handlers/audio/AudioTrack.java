package com.lanmetra.thechurchapp.handlers.audio;

import android.os.Environment;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.android.gms.cast.MediaMetadata;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.net.Downloader;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents an audio track
 *
 */
public class AudioTrack {

	public static final String SERIALIZED_ROOT_ELEMENT = "audioTrack";
	public static final String LEGACY_DOWNLOAD_DIR = "/Android/data/lanmetra/media/";
  
  private static final String TAG = "AudioTrack";

  /**
	 * The original {@link MediaSet} of the audio
	 */
  @Expose public MediaSet media;
  
	/**
	 * The title of the audio
	 */
  @Expose public String title;
	
	/**
	 * The artist on the audio
	 */
  @Expose @SerializedName("subtitle") public String artist;
	
	/**
	 * A list of Strings to use 
	 */
  @Expose @SerializedName("extraSubtitles") public List<String> alternativeRows;
  
  /**
   * The url for the album art of the audio
   */
  public URL albumArtUrl;
  
  /**
   * The file path for the album art of the audio
   */
  public String albumArtFilePath;
  
  /**
   * Raw URL field; getAudioUrl prefers the MediaSet's URL, and setAudioUrl also marks rtsp URLs as
   * stream-only.
   */
  public URL audioUrl;

  /**
   * The date of the audio track
   */
  public Date date;
  
  /**
   * The file path for the downloaded audio
   */
  public String downloadedFilePath;
  
  /**
   * The last position the track was played in the audio player
   */
  public int lastPlayedPosition = -1;
  
  /**
   * The duration of the audio track
   */
  public double duration;
 
  /**
   * Whether or not the file is downloadable
   */
  public boolean downloadable = true;
  
  /**
   * The {@link DownloadState} of the audio track
   */
  public DownloadState downloadState = DownloadState.UNKNOWN;

  /**
   * Cached metadata for use by the Cast library
   */
  private MediaMetadata castMediaMetadata = null;
  
  /**
   * Object containing metadata for play tracking
   */
  @Expose public PlayTrackingData playTrackingData = null;

  /**
   * Contains the sap id of the audio track
   */
  public String sapId;

  /**
   * Contains the download total bytes
   */
  public long downloadTotalBytes = 0;

  /**
   * Contains the download bytes complete
   */
  public long downloadBytesComplete = 0;

  /**
   * Contains the time remaining in the download
   */
  public long downloadTimeRemaining = -1;
  
  /**
   * Represents the different download states for an {@link AudioTrack}
   *
   */
  public enum DownloadState {
    
    /**
     * The download state of this audio track is unknown
     */
    UNKNOWN,
    
    /**
     * This audio track is online and available to be downloaded and streamed
     */
    ONLINE_FILE,
    
    /**
     * This audio track is online and only available to be streamed
     */
    ONLINE_STREAM,
    
    /**
     * This audio track is pending download
     */
    DOWNLOAD_PENDING,
    
    /**
     * This audio track download is in progress
     */
    DOWNLOAD_IN_PROGRESS,
    
    /**
     * This audio track download is complete
     */
    DOWNLOAD_COMPLETE,

    /**
     * This audio track download has failed
     */
    DOWNLOAD_FAILED,
    
    /**
     * This audio track has been deleted
     */
    DELETED
  }

	public AudioTrack()
	{
		super();
	}
	
	/**
	 * Deserialize XML to an {@link AudioTrack} object
	 * @param xml A String of XML
	 * @return the corresponding {@link AudioTrack} object
	 */
	public static AudioTrack deserialize(String xml)
	{	
		AudioTrack audioTrack = new AudioTrack();
		final ArrayList<String> alternativeRows = new ArrayList<String>();
	    
	    final AudioTrack track = audioTrack;
	    
	    RootElement root = new RootElement(SERIALIZED_ROOT_ELEMENT);
	    // The element is declared as required, so XML without alternativeRows makes the parse
	    // throw and deserialize return null.
	    Element altRowsElement = root.requireChild("alternativeRows");
	    
	    root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          // Values were URL-encoded by serialize, so each one is decoded here; a "+" in the
	          // text comes back as a space.
	          track.title = URLDecoder.decode(body);
	        }
	    });
	    root.getChild("artist").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          track.artist = URLDecoder.decode(body);
	        }
	    });
	    root.getChild("albumArtUrl").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          // A malformed URL is ignored and leaves the field null rather than failing the whole
	          // track.
	          try { track.albumArtUrl = StringUtils.parseUrl(TAG, URLDecoder.decode(body)); } catch (Exception e) { }
	        }
	    });
	    root.getChild("albumArtFilePath").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	track.albumArtFilePath = StringUtils.normalizePath(TAG, URLDecoder.decode(body));
	        }
	    });
	    root.getChild("audioUrl").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          try { track.audioUrl = StringUtils.parseUrl(TAG, URLDecoder.decode(body)); } catch (Exception e) { }
	        }
	    });
	    root.getChild("downloadedFilePath").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          track.downloadedFilePath = (URLDecoder.decode(body));
	        }
	    });
	    root.getChild("date").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          // The date is stored as epoch milliseconds; a blank element gives a null date, and
	          // non-numeric text throws, which makes deserialize return null.
	          track.date = StringUtils.isNotBlank(body) ? new Date(new Long(URLDecoder.decode(body))) : null;
	        }
	    });
	    root.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          // An empty or non-numeric body throws NumberFormatException, which makes the whole
	          // deserialize return null.
	          track.duration = new Double(URLDecoder.decode(body));
	        }
	    });
	    root.getChild("lastPlayedPosition").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          track.lastPlayedPosition = new Integer(URLDecoder.decode(body));
	        }
	    });
	    root.getChild("downloadable").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          track.downloadable = Boolean.parseBoolean(URLDecoder.decode(body));
	        }
	    });
	    root.getChild("downloadState").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          // valueOf throws on an unknown name, so renaming an enum constant makes previously
	          // saved tracks fail to load.
	          track.downloadState = DownloadState.valueOf(URLDecoder.decode(body));
	        }
	    });
	    root.getChild("playTrackingData").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          // Unlike the other fields, this element holds raw JSON that is not URL-decoded,
	          // matching serialize.
	          track.playTrackingData = PlayTrackingData.fromJson(body);
	        }
	    });
	    root.getChild("sapId").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          track.sapId = URLDecoder.decode(body);
	        }
	    });
	    altRowsElement.getChild("alternativeRow").setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          alternativeRows.add(URLDecoder.decode(body));
	        }
	    });
	    
	    try {
		    Xml.parse(xml, root.getContentHandler());			
			// The list is assigned even when it is empty, so a deserialized track never has null
			// alternativeRows.
			audioTrack.alternativeRows = alternativeRows;
			
			// If we don't have a downloadState, assume we can set to complete if we have a downloadedFilePath
			if (audioTrack.downloadState == DownloadState.UNKNOWN) {
				if (StringUtils.isNotBlank(audioTrack.downloadedFilePath))
					audioTrack.downloadState = DownloadState.DOWNLOAD_COMPLETE;
			}
		} catch (Exception e) {
			Log.d(TAG, "Deserialize Error: " + e);
			audioTrack = null;
		}
		
		return audioTrack;
	}
	
	/**
	 * Return appropriate {@link MediaMetadata} for this audio track (for use by the Cast library)
	 * @return the appropriate {@link MediaMetadata} for this audio track
	 */
	private MediaMetadata getCastMediaMetadata(SharingData sharingData)
	{
		// The metadata is cached on first use, so a later sharingData argument or field change is
		// not reflected in it.
		if (castMediaMetadata == null)
			castMediaMetadata =  CastUtil.buildMetadata(
				MediaMetadata.MEDIA_TYPE_MUSIC_TRACK,
				title,
				getCastSubtitle(),
				getAlbumArtImages(),
				new PlayTrackingData(this),
				sharingData
			);
		return castMediaMetadata;
	}
	
	/**
	 * Get all legacy directories that existed in previous versions of the app. For backward compatibility.
	 * @return a list of all legacy directories containing downloaded media in previous versions of the app
	 */
	public static List<File> getLegacyDirectories() {
		List<File> legacyDirectories = new ArrayList<File>();
		File rootDirectory = getLegacyDirectoryRoot();
		if (rootDirectory != null) legacyDirectories.add(rootDirectory);
		File directoryWithFriendlyName = getLegacyDirectoryWithFriendlyName();
		if (directoryWithFriendlyName != null) legacyDirectories.add(directoryWithFriendlyName);
		return legacyDirectories;
	}
	
	/**
	 * Get the root legacy directory containing downloaded media in previous versions of the app. For backward compatibility.
	 * @return the root directory containing downloaded media in previous versions of the app
	 */
	private static File getLegacyDirectoryRoot() {
		// The regex strips the package, giving "AudioTrack"; for example the path becomes
		// "/Android/data/lanmetra/media/AudioTrack/" under external storage.
		String directoryPath = String.format("%s%s/", LEGACY_DOWNLOAD_DIR, AudioTrack.class.getName().replaceAll(".*\\.", ""));
		File storageDirectory = Environment.getExternalStorageDirectory();
		File fullPath = new File(storageDirectory, directoryPath);
		return fullPath.exists() ? fullPath : null;
	}
	
	/**
	 * Get the legacy directory with friendly name containing downloaded media in previous versions of the app. For backward compatibility.
	 * @return the legacy directory with friendly name containing downloaded media in previous versions of the app
	 */
	public static File getLegacyDirectoryWithFriendlyName() {
		// If the root is null, File(null, child) resolves to a relative path, which in practice
		// does not exist, so this returns null.
		File directory = new File(getLegacyDirectoryRoot(), "life360church");
		return directory.exists() ? directory : null;
	}
	
	/**
	 * Get the corresponding legacy file path so that we can migrate previously downloaded files in older version of the app
	 * @param newFilePath This is the path that we want to check for a legacy file
	 * @return the legacy file path if the file exists
	 */
	private String getLegacyFilePath(String newFilePath) {
		// Only the file name is kept; a file with the same name is looked up in each legacy
		// directory, and the first match wins.
		String filename = newFilePath != null ? new File(newFilePath).getName() : null;
		if (!StringUtils.isEmpty(filename)) {
			for (File legacyRoot : getLegacyDirectories()) {
				String legacyFilePath = String.format("%s/%s", legacyRoot.getAbsolutePath(), filename);
				if (FileUtil.fileExists(legacyFilePath))
					return legacyFilePath;
			}
		}
		return null;
	}
	
	/**
	 * Get the internal {@link MediaSet} for this audio track
	 * @return the corresponding {@link MediaSet}
	 */
	private MediaSet getMediaSet() {
		if (media == null)
			media = new MediaSet();
		
		// A MediaSet is built from the flat fields only once, when it has no audio item, so later
		// changes to audioUrl, sapId, downloadable or albumArtUrl are not reflected in it.
		if (media.getAudioMediaItem() == null && audioUrl != null) {
			media.addItem(audioUrl, (String)null);
			MediaSet.MediaItem mediaItem = getMediaSet().getAudioMediaItem();
			mediaItem.downloadable = downloadable;
			mediaItem.sapId = sapId;
			ImageSet images = new ImageSet();
			// 640 is the width recorded for the album art image added to the set.
			images.addItem(albumArtUrl, 640, null);
			mediaItem.images = images;
		}
		return media;
	}
	
	/**
	 * Serialize an {@link AudioTrack} to an XML String
	 * @param audioTrack the {@link AudioTrack} to serialize
	 * @return the corresponding XML String
	 */
	public static String serialize(AudioTrack audioTrack)
	{
		StringBuffer buffer = new StringBuffer();
		
	    String title = TextUtil.emptyIfNull(audioTrack.title);
	    String artist = TextUtil.emptyIfNull(audioTrack.artist);
	    // The getters are used here, so the URL written out comes from the MediaSet rather than
	    // the raw field.
	    String albumArtUrl = NetUtil.toStringOr(audioTrack.getAlbumArtUrl(), "");
	    String audioUrl = NetUtil.toStringOr(audioTrack.getAudioUrl(), "");
	    String albumArtFilePath = TextUtil.emptyIfNull(audioTrack.albumArtFilePath);
	    String downloadedFilePath = TextUtil.emptyIfNull(audioTrack.downloadedFilePath);
	    String date = audioTrack.date != null ? Long.toString(audioTrack.date.getTime()) : "";
	    String duration = Double.toString(audioTrack.duration);
	    String lastPlayedPosition = Integer.toString(audioTrack.lastPlayedPosition);
	    String downloadable = Boolean.toString(audioTrack.isDownloadable());
	    String downloadState = audioTrack.downloadState.toString();
	    String sapId = TextUtil.emptyIfNull(audioTrack.getSapId());
		
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<").append(SERIALIZED_ROOT_ELEMENT).append(">");
		
		buffer.append("<title>").append(URLEncoder.encode(title)).append("</title>");
		buffer.append("<artist>").append(URLEncoder.encode(artist)).append("</artist>");
		buffer.append("<albumArtUrl>").append(URLEncoder.encode(albumArtUrl)).append("</albumArtUrl>");
		buffer.append("<albumArtFilePath>").append(URLEncoder.encode(albumArtFilePath)).append("</albumArtFilePath>");
		buffer.append("<audioUrl>").append(URLEncoder.encode(audioUrl)).append("</audioUrl>");
		buffer.append("<downloadedFilePath>").append(URLEncoder.encode(downloadedFilePath)).append("</downloadedFilePath>");
		buffer.append("<date>").append(URLEncoder.encode(date)).append("</date>");
		buffer.append("<duration>").append(URLEncoder.encode(duration)).append("</duration>");
		buffer.append("<lastPlayedPosition>").append(URLEncoder.encode(lastPlayedPosition)).append("</lastPlayedPosition>");
		buffer.append("<downloadable>").append(URLEncoder.encode(downloadable)).append("</downloadable>");
		buffer.append("<downloadState>").append(URLEncoder.encode(downloadState)).append("</downloadState>");
		buffer.append("<sapId>").append(URLEncoder.encode(sapId)).append("</sapId>");
		
	    String alternativeRow = "";
	    buffer.append("<alternativeRows>");
	    for (int ind = 0; audioTrack.alternativeRows != null && ind < audioTrack.alternativeRows.size(); ind++)
	    {
	    	alternativeRow = audioTrack.alternativeRows.get(ind);
	    	// Null rows are written as empty strings, so they read back as "" rather than null.
	    	alternativeRow = alternativeRow != null ? alternativeRow : "";
	    	buffer.append("<alternativeRow>").append(URLEncoder.encode(alternativeRow)).append("</alternativeRow>");
	    }
	    buffer.append("</alternativeRows>");
	    
	    if (audioTrack.playTrackingData != null)
	    	buffer.append("<playTrackingData>").append(audioTrack.playTrackingData.toJson()).append("</playTrackingData>");
	    
	    buffer.append("</").append(SERIALIZED_ROOT_ELEMENT).append(">");
	    
	    return buffer.toString();
	}
	
	/**
	 * Casts one {@link AudioTrack} to the connected cast device
	 */
	public void castAudio(SharingData sharingData) {
		// A lastPlayedPosition of -1 is passed through as is when the track has never been played.
		CastUtil.loadMedia(getAudioUrlString(), getCastMediaMetadata(sharingData), true, lastPlayedPosition);
	}
	
	/**
	 * Clear all offline data, reverting the downloadState back to the appropriate {@link DownloadState#ONLINE_FILE} or {@link DownloadState#ONLINE_STREAM}
	 */
	public void clearOfflineData() {
		downloadedFilePath = null;
		albumArtFilePath = null;
		downloadTimeRemaining = -1;
		// A stream-only track stays ONLINE_STREAM; every other state reverts to ONLINE_FILE.
		if (downloadState != DownloadState.ONLINE_STREAM)
			downloadState = DownloadState.ONLINE_FILE;
	}
	
	/**
	 * Return a brand new copy of this audio track. Does not use reflection.
	 * @return the copied audio track object.
	 */
	public AudioTrack copy() {
		// This is a shallow copy: alternativeRows and date are shared. media, albumArtFilePath,
		// sapId, playTrackingData and the download counters are not copied.
		AudioTrack copy = new AudioTrack();
		copy.title = this.title;
		copy.artist = this.artist;
		copy.alternativeRows = this.alternativeRows;
		copy.albumArtUrl = this.albumArtUrl;
		copy.audioUrl = this.getAudioUrl();
		copy.date = this.date;
		copy.duration = this.duration;
		copy.downloadedFilePath = this.downloadedFilePath;
		copy.lastPlayedPosition = this.lastPlayedPosition;
		copy.downloadable = this.downloadable;
		copy.downloadState = this.downloadState;
		return copy;
	}
	
	/**
	 * Return the {@link ImageSet} for the album art of this audio track
	 * @return the corresponding {@link ImageSet}
	 */
	public ImageSet getAlbumArtImages() {
		MediaSet.MediaItem mediaItem = getMediaSet().getAudioMediaItem();
		return mediaItem != null ? mediaItem.images : null;
	}
	
	/**
	 * Return the appropriate source string for the album art image of this audio track
	 * @return the corresponding source string for the album art image of this audio track
	 */
	public String getAlbumArtSource() {
		return albumArtFilePath != null ? albumArtFilePath : NetUtil.toStringOr(getAlbumArtUrl(), null);
	}
	
	/**
	 * The url representation of the album art for the Audio Track
	 * @return the corresponding {@link URL}
	 */
	public URL getAlbumArtUrl() {
		// The screen's width is the ImageSet's preferred width; the raw field is used only when
		// there is no image set.
		return getAlbumArtUrlForWidth(ImageSet.TARGET_WIDTH_SCREEN);
	}
	
	/**
	 * The url representation of the album art for the Audio Track for the given width
	 * @return the corresponding {@link URL}
	 */
	public URL getAlbumArtUrlForWidth(int preferredWidth) {
		ImageSet images = getAlbumArtImages();
		return images != null ? images.getOptimalUrlForWidth(preferredWidth) : this.albumArtUrl;
	}
	
	/**
	 * Returns the alternative string representation of a string row of an AudioTrack
	 * @param index The row to be returned
	 * @return A string representing the row of text
	 */
	public String getAlternativeRow(int index)
	{
		// A negative index is not guarded and throws IndexOutOfBoundsException.
		return alternativeRows != null && index < alternativeRows.size() ? alternativeRows.get(index) : null;
	}
	
	/**
	 * Return the appropriate source string for the audio of this audio track
	 * @return the corresponding source string for the audio of this audio track
	 */
	public String getAudioSource() {
		// The local file is used only when the path is non-blank and the state is
		// DOWNLOAD_COMPLETE; otherwise the network URL is used.
		return isDownloadComplete() ? downloadedFilePath : getAudioUrlString();
	}
	
	/**
	 * Return the {@link URL} for the media used by this audio track
	 * @return the corresponding {@link URL}
	 */
	public URL getAudioUrl() {
		return getMediaSet().getAudioUrl();
	}
	
	/**
	 * Return the String representation of the media used by this audio track
	 * @return the corresponding String representation of the media used by this audio track
	 */
	public String getAudioUrlString() {
		return NetUtil.toStringOr(getAudioUrl(), null);
	}
	
	/**
	 * Return the proper subtitle for use by the Cast library
	 * @return the proper subtitle for use by the Cast library
	 */
	public String getCastSubtitle() {
		String subtitle = null;
		// The order of preference is artist, then the long-format date, then the first alternative
		// row; null if none of these applies.
		if (StringUtils.isNotBlank(artist))
			subtitle = artist;
		else if (date != null)
			subtitle = DateFormat.getDateInstance(DateFormat.LONG).format(date);
		else if (alternativeRows != null && alternativeRows.size() > 0)
			subtitle = alternativeRows.get(0);
		return subtitle;
	}

	/**
	 * Return the sap id of this audio track
	 * @return the sap id of this audio track
	 */
	public String getSapId() {
		MediaSet.MediaItem mediaItem = getMediaSet().getAudioMediaItem();
		return mediaItem != null ? mediaItem.sapId : this.sapId;
	}
	
	/**
	 * Get the appropriate String to use when a display name does not exist
	 * @return the String to use when a display name does not exist
	 */
	public String getSubtitle() {
		// An empty but non-null artist still wins here, unlike getCastSubtitle, which skips a
		// blank artist.
		return artist != null ? artist : alternativeRows != null && alternativeRows.size() > 0 ? alternativeRows.get(0) : null;
	}
	
	/**
	 * Determine if the audio track has a legacy file that can be migrated
	 * @return true if there are legacy files available to migrate
	 */
	public boolean hasLegacyFilePaths() {
		return getLegacyFilePath(downloadedFilePath) != null || getLegacyFilePath(albumArtFilePath) != null;
	}
	
	/**
	 * Whether or not the download for this audio track is complete
	 * @return true if the download for this audio track is complete
	 */
	public boolean isDownloadComplete() {
		return StringUtils.isNotBlank(downloadedFilePath) && downloadState == DownloadState.DOWNLOAD_COMPLETE;
	}
	
	/**
	 * Whether this audio track is downloadable or not
	 * @return Whether this audio track is downloadable or not
	 */
	public boolean isDownloadable() {
		MediaSet.MediaItem mediaItem = getMediaSet().getAudioMediaItem();
		return mediaItem != null ? mediaItem.downloadable : this.downloadable;
	}
	
	/**
	 * Whether or not the audio track is new, based on the {@link #lastPlayedPosition}
	 * @return true if the audio track is new
	 */
	public boolean isNew() {
		// A track counts as new only when it is downloaded and has never been played (position
		// still -1).
		return isDownloadComplete() && lastPlayedPosition < 0;
	}
	
	/**
	 * Whether a provided audio track matches this audio track
	 * @param audiotrack the audio track to check against this one
	 * @return true if the provided audio track matches this one
	 */
	public boolean matches(AudioTrack audiotrack) {
		// Comparison uses the raw audioUrl fields; URL.equals may resolve host names, so this call
		// can block on the network.
		return (audioUrl != null && audiotrack != null) ? audioUrl.equals(audiotrack.audioUrl) : false;
	}
	
	/**
	 * Migrate any legacy file paths for this audio track
	 */
	public void migrateLegacyFilePaths() {
		// Each successful move saves the library state at once, so a failure on the second file
		// does not lose the first path.
		String destDir = Downloader.getDownloadDir(getClass());
		
		String filePath = getLegacyFilePath(downloadedFilePath);
		if (filePath != null) {
			String newFilePath = FileUtil.moveFile(filePath, destDir);
			if (newFilePath != null) {
				downloadedFilePath = newFilePath;
				AudioLibrary.saveState();
			}
		}
		
		filePath = getLegacyFilePath(albumArtFilePath);
		if (filePath != null) {
			String newFilePath = FileUtil.moveFile(filePath, destDir);
			if (newFilePath != null) {
				albumArtFilePath = newFilePath;
				AudioLibrary.saveState();
			}
		}
	}
	
	/**
	 * Revert properties of the track back to default values so that it can be reused for a new track during deserialization
	 */
	public void reuse() {
		// playTrackingData and the byte counters are not reset here.
		media = null;
		sapId = null;
		castMediaMetadata = null;
		title = null;
		artist = null;
		alternativeRows = null;
		albumArtUrl = null;
		audioUrl = null;
		date = null;
		duration = 0;
		downloadedFilePath = null;
		albumArtFilePath = null;
		lastPlayedPosition = -1;
		downloadable = true;
		downloadState = DownloadState.UNKNOWN;
		downloadTimeRemaining = -1;
	}
	
	/**
	 * Sets the url for the audio track
	 * @param audioUrl a {@link URL}
	 */
	public void setAudioUrl(URL audioUrl) {
		this.audioUrl = audioUrl;
		
		// An rtsp url can only be streamed
		if (audioUrl != null && audioUrl.getProtocol().equals("rtsp"))
			downloadState = DownloadState.ONLINE_STREAM;
	}
	
	/**
	 * Show a Toast that displays a message telling the user this track is unable to be downloaded
	 */
	public void showToastUnableToDownload() {
		// Falls back to a generic name when the title is blank; the resource string must contain
		// one %s placeholder.
		String name = StringUtils.isNotBlank(title) ? String.format("\"%s\"", title) : "This audio";
		String message = String.format(TheChurchApp.getAppContext().getResources().getString(R.string.audioTrackUnableToDownload), name);
		Toast.makeText(TheChurchApp.getAppContext(), message, Toast.LENGTH_LONG).show();
	}
}
