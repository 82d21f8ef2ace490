/*
 * Keeps a process-wide library of downloaded audio tracks, persists it to shared preferences, and
 * drives downloads through the Downloader, with one eagerly created instance receiving both
 * Downloader callbacks and audio player events. The ordered list audioTracks is the source of
 * truth, and audioTracksMap is an index by audio URL string that notifyLibraryChanged rebuilds
 * from it, so lookups see list changes only after that call. Changes to a track's state, paths or
 * play position are followed by saveState, which writes the whole list as one Base64 preferences
 * entry that restoreState reads back at construction. A one-time migration of legacy file paths
 * runs as a background task and holds off download restarts until it finishes.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.net.Downloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Download manager for audio tracks. Also maintains an internal library of all tracks ever downloaded. Only totally deleted tracks will be
 * removed from the library.
 */
public class AudioLibrary implements AudioPlayer.AudioPlayerChangedListener, Downloader.DownloadCallback {
	private static final String TAG = "AudioLibrary";

	public static final String SHARING_KEY_AUDIO_PLAYER = "SharingDataAudioPlayer";
	public static final String SHARING_KEY_TRACK = "SharingDataTrack";
	/**
	 * Thirty seconds, used both for the first restart after construction and for each re-poll
	 * while restarts are suppressed by the migration.
	 */
	private static final long RESTART_DOWNLOAD_DELAY = 30000L;

	/**
	 * A preferences key, not a file path: the Base64 text of the serialized track list is stored
	 * under it.
	 */
	private static final String AUDIO_LIBRARY_FILE_NAME = "AudioTrackDownloadManager";

	/**
	 * Index from audio URL string to the library's track object; it is rebuilt only in
	 * notifyLibraryChanged, so a track just added to the list is not found by getAudioTrack or the
	 * duplicate check in downloadTrack until then.
	 */
	private static HashMap<String, AudioTrack> audioTracksMap = new HashMap<String, AudioTrack>();
	/**
	 * Newest first, since downloadTrack inserts at index 0; this list, not the map, is what
	 * saveState serializes.
	 */
	private static ArrayList<AudioTrack> audioTracks = new ArrayList<AudioTrack>();

	private static ArrayList<AudioLibraryListener> listeners = new ArrayList<AudioLibraryListener>();

	// Tracks whether the audio download migration has been completed.
	private static final String AUDIOTRACK_MIGRATION_COMPLETED_KEY = "TCA_3_3_7_AUDIOTRACK_MIGRATION_COMPLETED";
	/**
	 * True while the migration task runs; restartDownloads then reschedules itself instead of
	 * enqueuing, so downloads do not touch files whose paths are being moved.
	 */
	private static boolean restartDownloadsSuppressed = false;

	public interface AudioLibraryListener {
		void onLibraryChanged();

		void onTrackUpdated(AudioTrack audioTrack);
	}

	/**
	 * The migration task finds this dialog by TAG through the current activity rather than holding
	 * a reference, so progress reaches whatever instance that activity's fragment manager holds
	 * after recreation.
	 */
	public static class DownloadMigrationFragment extends DialogFragment {
		public static final String TAG = "DownloadMigration";

		public ProgressDialog getProgressDialog() {
			return (ProgressDialog) getDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// As an asynchronous fragment, OnCreateDialog is the appropriate place
			// to initialize the views. It takes care of restoring the appropriate state
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(TheChurchApp.getAppContext().getResources().getString(R.string.dialog_audio_download_migration_message));
			// Max equals the track count, matching the progress values 1..n published by the
			// migration loop.
			dialog.setMax(AudioLibrary.audioTracks.size());
			return dialog;
		}
	}

	/**
	 * Declared after the static collections and listener list because the constructor uses them;
	 * touching any static member first loads the class, which restores saved state and registers
	 * with AudioPlayer.
	 */
	private static AudioLibrary instance = new AudioLibrary();

	private AudioLibrary() {
		restoreState();
		AudioPlayer.addAudioPlayerChangedListener(this, true);

		// Delay the start of restarting downloads because migration may start up before this
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				restartDownloads();
			}
		}, RESTART_DOWNLOAD_DELAY);
	}

	public static void deleteTrack(AudioTrack audioTrack, boolean saveState) {
		// Pending and in-progress tracks are only cancelled here; cleanup happens when
		// onDownloadCancelled marks the track DELETED and calls back in. ONLINE_FILE and UNKNOWN
		// tracks match no case and are left untouched.
		switch (audioTrack.downloadState) {
			case DOWNLOAD_PENDING:
			case DOWNLOAD_IN_PROGRESS:
				Downloader.cancel(NetUtil.toStringOr(audioTrack.getAudioUrl(), null));
				break;
			case DOWNLOAD_COMPLETE:
			case DOWNLOAD_FAILED:
			case DELETED:
				String trackKey = getTrackKey(audioTrack);
				// Only tracks present in the index are cleaned up, so deleting a track that never
				// joined the library does nothing.
				if (audioTracksMap.containsKey(trackKey)) {
					audioTracks.remove(audioTrack);
					AudioPlayer.getInstance().localFileHasBeenDeleted(audioTrack);

					// saveState false means notify and persist now; true means the caller, as
					// purgeDeletedTracks does, notifies and saves once after a batch.
					if (!saveState) {
						notifyLibraryChanged();
						saveState();
					}

					// The key derives from the audio URL, the same key downloadTrack(AudioTrack,
					// SharingData) stored under.
					removeSavedSharingData(AudioLibrary.getSharingDataKey(audioTrack));

					FileUtil.deleteIfExists(audioTrack.downloadedFilePath);
					FileUtil.deleteIfExists(audioTrack.albumArtFilePath);

					// Runs after the file deletions because they read the paths this clears.
					audioTrack.clearOfflineData();
				}
				break;
		}
	}

	public static void downloadTrack(AudioTrack audioTrack) {
		String trackKey = getTrackKey(audioTrack);
		// Only a track new to the library and still ONLINE_FILE is queued, so a repeat call for
		// the same URL is ignored once the index holds it.
		if (!audioTracksMap.containsKey(trackKey) && audioTrack.downloadState == AudioTrack.DownloadState.ONLINE_FILE) {
			audioTrack.downloadState = AudioTrack.DownloadState.DOWNLOAD_PENDING;
			audioTracks.add(0, audioTrack);
			notifyLibraryChanged();

			String albumArtSrc = NetUtil.toStringOr(audioTrack.getAlbumArtUrl(), null);
			if (albumArtSrc != null) {
				// Album art is queued before the audio; both pass this track as the extra, and the
				// callbacks tell them apart by comparing the source URL.
				Downloader.enqueueInDir(albumArtSrc, audioTrack, instance, AudioTrack.class);
			}
			Downloader.enqueueInDir(audioTrack.getAudioUrlString(), audioTrack, instance, AudioTrack.class);
			saveState();
		}
	}

	public static void downloadTrack(AudioTrack audioTrack, SharingData sharingData) {
		downloadTrack(audioTrack);
		// Runs even when downloadTrack ignored the track, as long as the key and data are
		// non-empty.
		saveSharingData(getSharingDataKey(audioTrack), sharingData);
	}

	public static AudioTrack getAudioTrack(AudioTrack audioTrack) {
		String trackKey = getTrackKey(audioTrack);
		// Returns the library's own object for the same URL, carrying its download state and
		// paths, otherwise the argument itself.
		return audioTracksMap.containsKey(trackKey) ? audioTracksMap.get(trackKey) : audioTrack;
	}

	public static List<AudioTrack> getAudioTracks() {
		// The live list, not a copy; a caller's changes alter what saveState writes.
		return audioTracks;
	}

	public static SharingData getSavedSharingData(String key) {
		SharingData sharingData = null;
		if (StringUtils.isNotEmpty(key)) {
			// Null for an empty key or a missing entry; the stored value is the Base64 form
			// written by saveSharingData.
			String serialSharingData = TheChurchApp.getPreferences().getString(key, null);
			if (serialSharingData != null) {
				serialSharingData = new String(Base64.decode(serialSharingData, Base64.DEFAULT));
				sharingData = SharingData.deserialize(serialSharingData);
			}
		}
		return sharingData;
	}

	public static String getSharingDataKey(AudioTrack audioTrack) {
		// For an audio URL U the key is "SharingDataTrack-U"; null when the track or URL is
		// missing, which the save and remove methods treat as a no-op.
		return audioTrack != null && audioTrack.getAudioUrl() != null ? String.format("%s-%s", SHARING_KEY_TRACK, audioTrack.getAudioUrlString())
				: null;
	}

	private static String getTrackKey(AudioTrack audioTrack) {
		// Every track without an audio URL maps to the single null key of the HashMap.
		return audioTrack.audioUrl != null ? audioTrack.audioUrl.toString() : null;
	}

	public static boolean hasCompletedAudioTrackDownloads() {
		boolean hasCompletedDownloads = false;
		for (AudioTrack audioTrack : audioTracks) {
			if (audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_COMPLETE) {
				hasCompletedDownloads = true;
				break;
			}
		}
		return hasCompletedDownloads;
	}

	/**
	 * Add a listener to the library.
	 */
	public static void addListener(AudioLibraryListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private static void notifyLibraryChanged() {
		// The map is rebuilt before listeners run, so they see lookups that match the list; a
		// later list entry with the same URL overwrites an earlier one.
		audioTracksMap.clear();
		for (AudioTrack audioTrack : audioTracks) {
			audioTracksMap.put(getTrackKey(audioTrack), audioTrack);
		}
		for (AudioLibraryListener listener : listeners) {
			listener.onLibraryChanged();
		}
	}

	/**
	 * Uses only the static listener list; null entries are skipped.
	 */
	private void notifyTrackUpdated(AudioTrack audioTrack) {
		for (AudioLibraryListener listener : listeners) {
			if (listener != null) {
				listener.onTrackUpdated(audioTrack);
			}
		}
	}

	public static void purgeDeletedTracks() {
		// deleteTrack removes from audioTracks, not from this map, and the map is rebuilt once
		// after the loop.
		for (AudioTrack audioTrack : audioTracksMap.values()) {
			if (audioTrack.downloadState == AudioTrack.DownloadState.DELETED) {
				deleteTrack(audioTrack, true);
			}
		}
		notifyLibraryChanged();
		saveState();
	}

	public static void removeListener(AudioLibraryListener listener) {
		listeners.remove(listener);
	}

	public static void removeSavedSharingData(String key) {
		if (StringUtils.isNotEmpty(key)) {
			SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
			editor.remove(key);
			editor.commit();
		}
	}

	private static void restartDownloads() {
		// When offline it returns without rescheduling, so restarts wait for the next class load.
		if (NetUtil.isNetworkConnected()) {
			if (restartDownloadsSuppressed) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						restartDownloads();
					}
				}, RESTART_DOWNLOAD_DELAY);

			} else {
				Log.d(TAG, "Restarting old downloads");

				for (AudioTrack audioTrack : audioTracks) {
					// Art is fetched again for pending or complete tracks whose art file is
					// missing or empty.
					if (audioTrack.albumArtUrl != null
							&& ((audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_PENDING || audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_COMPLETE) && (!FileUtil
									.fileExists(audioTrack.getAlbumArtSource()) || FileUtil.getFileSize(audioTrack.getAlbumArtSource()) == 0))) {
						Downloader.enqueueInDir(audioTrack.albumArtUrl.toString(), audioTrack, instance, AudioTrack.class);
					}
					// Audio is queued again when a pending or in-progress track has no active
					// download, or when a complete track's file is empty.
					if (audioTrack.audioUrl != null
							&& (((audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_PENDING || audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS) && !Downloader
									.isActive(audioTrack.audioUrl.toString()))
							|| (audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_COMPLETE && FileUtil.getFileSize(audioTrack
									.getAudioSource()) == 0))) {
						// The partial file is removed and the path cleared; shouldBeginDownload
						// records the new path when the download begins.
						FileUtil.deleteIfExists(audioTrack.downloadedFilePath);
						audioTrack.downloadedFilePath = null;
						audioTrack.downloadState = AudioTrack.DownloadState.DOWNLOAD_PENDING;
						Downloader.enqueueInDir(audioTrack.audioUrl.toString(), audioTrack, instance, AudioTrack.class);
					}
				}
			}
		}
	}

	private static void restoreState() {
		String sharedPrefsAudioTracksString = TheChurchApp.getPreferences().getString(AUDIO_LIBRARY_FILE_NAME, null);
		// With no saved entry the list stays empty; the listener list is still empty during
		// construction, so notifyLibraryChanged only builds the index here.
		if (sharedPrefsAudioTracksString != null) {
			String audioTrackArrayListString = new String(Base64.decode(sharedPrefsAudioTracksString, Base64.DEFAULT));
			audioTracks.clear();
			audioTracks.addAll(AudioTrackStore.deserializeAudioTrackArrayList(audioTrackArrayListString));
		}
		Log.d(TAG, String.format("There were %d tracks restored from saved state.", audioTracks.size()));
		notifyLibraryChanged();
	}

	public static void saveSharingData(String key, SharingData sharingData) {
		// When the key is empty or the data has no content, any earlier entry under that key is
		// left in place.
		if (StringUtils.isNotEmpty(key) && sharingData != null && sharingData.hasContent()) {
			String serialSharingData = SharingData.serialize(sharingData);
			SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
			editor.putString(key, Base64.encodeToString(serialSharingData.getBytes(), Base64.DEFAULT));
			editor.commit();
		}
	}

	public static void saveState() {
		Log.d(TAG, String.format("saveState: There are %d tracks being saved to current saved state.", audioTracks.size()));
		String audioTracksSerializeString = AudioTrackStore.serializeAudioTrackArrayList(audioTracks);
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putString(AUDIO_LIBRARY_FILE_NAME, Base64.encodeToString(audioTracksSerializeString.getBytes(), Base64.DEFAULT));
		// commit writes synchronously on the calling thread.
		editor.commit();
		// instance is null only while the constructor is still running.
		if (instance != null) {
			instance.lastStateSavedTimestamp  = System.currentTimeMillis();
		}
	}

	/**
	 * Checks for (and moves files from the legacy location, if any exist)
	 */
	public static void checkAndMigrateAudioDownloads(final Activity currentActivity) {

		// Nothing happens without write permission, and the completed flag stays false, so later
		// calls check again; permission is checked only while the flag is false.
		SharedPreferences sharedPrefs = TheChurchApp.getPreferences();

		// Has this migration been completed, according to the shared preferences?
		boolean hasAlreadyCompleted = sharedPrefs.getBoolean(AUDIOTRACK_MIGRATION_COMPLETED_KEY, false);

		// Do we have permission to write to external storage? (only checked while the migration is pending)
		boolean hasGrantedWritePermission = !hasAlreadyCompleted && TheChurchApp.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Do we have files to migrate?
		boolean migrationIsNecessary = false;
		if (hasGrantedWritePermission) {
			for (AudioTrack track : audioTracks) {
				if (track.hasLegacyFilePaths()) {
					migrationIsNecessary = true;
					break;
				}
			}
		}

		// Migration is complete if there isn't any work left to do.
		// In that case, save in the preferences that migration has been completed.
		boolean migrationWasCompleted = !hasAlreadyCompleted && hasGrantedWritePermission && !migrationIsNecessary;
		// With the flag false, permission granted and no legacy paths, the flag is set at once
		// with no background task.
		if (migrationWasCompleted) {
			sharedPrefs.edit().putBoolean(AUDIOTRACK_MIGRATION_COMPLETED_KEY, true).apply();
		}

		if (!hasAlreadyCompleted && hasGrantedWritePermission && migrationIsNecessary) {

			// If fragment is already associated w/ this activity, we don't need to migrate again
			if (currentActivity == null || currentActivity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG) == null) {
				restartDownloadsSuppressed = true;
				// A dialog is shown only for two or more tracks.
				if (audioTracks.size() > 1 && currentActivity != null) {
					// Instantiate dialog fragment
					DownloadMigrationFragment dialog = new DownloadMigrationFragment();
					dialog.setCancelable(false);
					dialog.show(currentActivity.getFragmentManager(), DownloadMigrationFragment.TAG);
				}

				// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
				// waiting on the serial executor.
				new AsyncTask<Void, Integer, Void>() {

					@Override
					protected Void doInBackground(Void... p) {
						try {
							for (AudioTrack audioTrack : audioTracks) {
								audioTrack.migrateLegacyFilePaths();
								// Progress is position plus one, so the third track publishes 3,
								// matching the dialog's max.
								publishProgress(audioTracks.indexOf(audioTrack) + 1);
							}

							File oldAudioDir = AudioTrack.getLegacyDirectoryWithFriendlyName();
							if (oldAudioDir != null) {
								// Files go first because File.delete fails on a directory that is
								// not empty.
								for (File file : oldAudioDir.listFiles()) {
									file.delete();
								}
								oldAudioDir.delete();
							}
							SharedPreferences sharedPrefs = TheChurchApp.getPreferences();
							// Reached only if every step above finished without an exception;
							// otherwise the flag stays false and the next call migrates again.
							sharedPrefs.edit().putBoolean(AUDIOTRACK_MIGRATION_COMPLETED_KEY, true).apply();

						} catch (Exception e) {
							Log.e(TAG, "Audio download migration interrupted: " + e.getMessage());
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void nothing) {
						// Cleared on success and failure alike; the pending restartDownloads poll
						// starts downloads within thirty seconds.
						restartDownloadsSuppressed = false;

						// The current activity may differ from the one that showed the dialog, so
						// the fragment is looked up again.
						Activity currentActivity = TheChurchApp.getCurrentActivity();
						if (currentActivity != null) {
							// Retrieve the original ProgressDialog
							DownloadMigrationFragment f = (DownloadMigrationFragment) currentActivity.getFragmentManager().findFragmentByTag(
									DownloadMigrationFragment.TAG);
							if (f != null && f.getProgressDialog() != null && f.getProgressDialog().isShowing()) {
								// Closing the dialog:
								f.dismiss();
							}
						}

					}

					@Override
					protected void onProgressUpdate(Integer... progress) {
						Activity currentActivity = TheChurchApp.getCurrentActivity();
						if (currentActivity != null) {
							// Retrieve the original ProgressDialog
							DownloadMigrationFragment f = (DownloadMigrationFragment) currentActivity.getFragmentManager().findFragmentByTag(
									DownloadMigrationFragment.TAG);
							if (f != null && f.getProgressDialog() != null) {
								f.getProgressDialog().setProgress(progress[0]);
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		}
	}

	/**
	 * Time of the last saveState, which holds position saves to one every ten seconds.
	 */
	private long lastStateSavedTimestamp = 0L;

	@Override
	public void onBufferedChanged(int percent) {
	}

	public void onDownloadCancelled(String filePath, String rootPath, Object extra) {
		AudioTrack audioTrack = (AudioTrack) extra;
		// Marking DELETED sends the following deleteTrack call down its cleanup path rather than
		// back to cancel.
		audioTrack.downloadState = AudioTrack.DownloadState.DELETED;
		deleteTrack(audioTrack, false);
	}

	@Override
	public void onDownloadComplete(byte[] trackData, String srcUrl, String filePath, Object extra) {
		AudioTrack audioTrack = (AudioTrack) extra;
		// Art completion only records its path; audio completion marks the track complete, whose
		// file path shouldBeginDownload already stored.
		if (srcUrl.equals(NetUtil.toStringOr(audioTrack.getAlbumArtUrl(), null))) {
			audioTrack.albumArtFilePath = filePath;
			saveState();
		} else if (srcUrl.equals(audioTrack.getAudioUrlString())) {
			audioTrack.downloadState = AudioTrack.DownloadState.DOWNLOAD_COMPLETE;
			saveState();
			notifyTrackUpdated(audioTrack);
		}
	}

	@Override
	public void onDownloadFailed(String url, String filePath, Object extra) {
		AudioTrack audioTrack = (AudioTrack) extra;
		// A failed art download also marks the whole track failed, but listeners are told only
		// when the audio URL failed.
		audioTrack.downloadState = AudioTrack.DownloadState.DOWNLOAD_FAILED;
		audioTrack.downloadTimeRemaining = -1L;
		saveState();
		if (url != null && url.equals(audioTrack.getAudioUrlString())) {
			notifyTrackUpdated(audioTrack);
		}
	}

	@Override
	public void onLocalAudioTrackDeleted(AudioTrack audioTrack, AudioPlayer instance) {
	}

	@Override
	public void onPlaybackComplete(AudioTrack audioTrack) {
		// Resets the saved position so the next play starts at the beginning.
		audioTrack.lastPlayedPosition = 0;
		saveState();
	}

	@Override
	public void onPlayerStateChanged(MediaPlayerState mediaPlayerState) {
	}

	@Override
	public void onPositionChanged(AudioTrack audioTrack, int position, int duration) {
		// Only downloaded tracks persist position; with the last save at 0 s, an update at 8 s is
		// skipped and one at 10.5 s is saved.
		if (audioTrack.isDownloadComplete() && System.currentTimeMillis() > lastStateSavedTimestamp + 10000L) {
			audioTrack.lastPlayedPosition = position;
			saveState();
		}
	}

	@Override
	public void onProgressChanged(final String url, Object extra, long bytesLoaded, long bytesTotal, long secondsTotal) {
		// Progress fields update on the calling thread for both art and audio, but only audio
		// progress is posted to the main looper to notify listeners.
		AudioTrack audioTrack = (AudioTrack) extra;
		audioTrack.downloadBytesComplete = bytesLoaded;
		audioTrack.downloadTotalBytes = bytesTotal;
		audioTrack.downloadTimeRemaining = secondsTotal;
		if (url.equals(audioTrack.getAudioUrlString())) {
			Handler handler = new Handler(Looper.getMainLooper()) {

				/*
				 * handleMessage() defines the operations to perform when the Handler receives a new Message to process.
				 */
				@Override
				public void handleMessage(Message inputMessage) {
					AudioTrack audioTrack = (AudioTrack) inputMessage.obj;
					notifyTrackUpdated(audioTrack);
				}
			};
			Message message = handler.obtainMessage(0, audioTrack);
			handler.sendMessage(message);
		}
	}

	@Override
	public void onSeekComplete(AudioPlayer instance) {
		// Zero lets the next position update pass the ten-second check, so the seek target is
		// saved at once.
		lastStateSavedTimestamp = 0; // Want to reset this so that we allow notifying saveState the next time we receive a position change.
	}

	@Override
	public boolean shouldBeginDownload(String fileUrl, String filePath, Object extra) {
		AudioTrack audioTrack = (AudioTrack) extra;
		// Records the Downloader's target path for the audio before it starts, and persists it so
		// restartDownloads can delete a partial file later; art paths arrive in
		// onDownloadComplete.
		if (fileUrl.equals(audioTrack.getAudioUrlString())) {
			if (audioTrack.downloadedFilePath != filePath) {
				audioTrack.downloadedFilePath = filePath;
				saveState();
			}
		}
		return true;
	}

}
