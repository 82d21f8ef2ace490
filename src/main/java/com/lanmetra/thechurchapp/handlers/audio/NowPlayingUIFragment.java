/*
 * Drives an audio player screen from the shared AudioPlayer instance. It inflates the layout,
 * sizes it for a phone or for a tablet in landscape, and binds the buttons, seek bar, playlist
 * list and a popup action menu to player commands. Player and library callbacks feed a few update
 * methods (updateContent, updateElapsed, updatePlayPause, updatePlaylist,
 * updatePlaybackCompleted), which read the player state again and repaint the views instead of
 * caching it. While onCreateView runs, isCreatingView is true, so those updates switch visibility
 * at once instead of fading. The player listener is added in onResume and the library listener in
 * onCreateView, and onDestroyView removes both.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageUtil;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.net.Downloader;
import com.lanmetra.util.LongTouchListener;
import com.lanmetra.widgets.ItemPopupWindow;
import com.lanmetra.widgets.PopupItem;

import java.util.List;

/**
 * One instance takes clicks, list taps, seek bar drags, popup item taps, player callbacks and
 * library callbacks, and routes them all to the same update methods.
 */
public class NowPlayingUIFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, AudioLibrary.AudioLibraryListener, ItemPopupWindow.OnPopupItemClickListener, AudioPlayer.AudioPlayerChangedListener
{

	// Log Tag:
	private static final String TAG = "NowPlayingUIFragment";


	// Reference to the Now Playing fragment host:
	private NowPlayingFragment hostFragment;

	/**
	 * Each view lookup goes through the private findViewById below, which returns null while this
	 * is still null.
	 */
	private View rootView = null;

	// Popup window for audio actions menu:
	private ItemPopupWindow audioActionMenu;

	// Layout parameters needed for calculating view sizes:
	private final double TABLET_CONTENT_RATIO   = 0.94;		// percent of screen width tablet landscape content takes
	private final double PLAYLIST_WIDTH_RATIO   = 0.37;		// percent of content width that playlist takes in landscape

	// Convenience field to track whether we're performing first load of layout:
	private boolean isCreatingView = false;

	// Flag tracking whether user is actively scrubbing seekbar:
	private boolean isScrubbing = false;

	// Tracks whether playback was last started by the user:
	private boolean wasPlaying = false;

	// Track whether we have playlist or not to update prev/next labels:
	private boolean isPlaylist = false;

	// Set by setupContentContainer when laid out for a tablet in landscape:
	private boolean isTabletLandscape = false;


	// Resource id of seekbar thumb drawable:
	private final int SEEKBAR_THUMB_DRAWABLE = R.drawable.scrubber_control_selector_holo;
	/**
	 * The listener is built fresh for each album art request, and it holds the activity context
	 * read at build time for later fades. On success it makes the art a square of the container's
	 * layout height and shows a blurred backdrop only for non-square art. It then hides the
	 * spinner and the logo loader and anchors the download indicator to the art. On failure it
	 * shows the logo loader and anchors the indicator there instead.
	 */
	private ImageLoader.ImageLoadListener getAlbumArtLoadDelegate()
	{
		final Context context = getActivity();

		return new ImageLoader.ImageLoadListener()
		{
			@Override
			public void imageLoadComplete(ImageView view, boolean fromCache)
			{
				if (view.getDrawable() != null)
				{
					// Setup art to always display at container layout height:
					int layoutHeight = findViewById(R.id.nowplaying_albumart_container).getLayoutParams().height;
					ViewUtil.setViewSize(view, layoutHeight, layoutHeight);

					// The cast makes this float division, so a 640x480 image gives 1.333 and gets
					// the blurred backdrop; only an exact ratio of 1 counts as square.
					float aspectRatio = (float) view.getDrawable().getIntrinsicWidth() / view.getDrawable().getIntrinsicHeight();

					// Show a blurred backdrop only behind non-square art:
					ImageView blurView = (ImageView) findViewById(R.id.nowplaying_albumart_blurred);
					// The cast needs the loaded drawable to be a BitmapDrawable.
					Bitmap sourceBitmap = ((BitmapDrawable) (view.getDrawable())).getBitmap();
					if (aspectRatio == 1 || sourceBitmap == null)
					{
						blurView.setVisibility(View.INVISIBLE);
					}
					else
					{
						blurView.setVisibility(View.VISIBLE);
						Bitmap blurredBitmap = ImageUtil.AsyncImageUtil.blurAsync(sourceBitmap);
						ViewUtil.setViewSize(blurView, layoutHeight, layoutHeight);
						blurView.setImageBitmap(blurredBitmap);
					}

					findViewById(R.id.nowplaying_albumart_loading).setVisibility(View.GONE);
					LogoLoader.setLoaderVisibility(rootView, View.INVISIBLE);
					// On the first layout the art appears at once; later track changes fade it in.
					if (isCreatingView)
					{
						view.setVisibility(View.VISIBLE);
					}
					else
					{
						ViewUtil.fadeVisibility(view, true, context);
					}

					anchorDownloadIndicatorToViewWithId(R.id.nowplaying_albumart);
				}
			}

			@Override
			public void imageDownloadFailed(ImageView imageView)
			{
				// A failed download hides the art and shows the logo loader, and the download
				// indicator follows it.
				imageView.setVisibility(View.INVISIBLE);
				LogoLoader.setLoaderVisibility(rootView, View.VISIBLE);
				anchorDownloadIndicatorToViewWithId(R.id.logo_loader_container);

				View loadingView = findViewById(R.id.nowplaying_albumart_loading);
				if (loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * addRule replaces any earlier anchor for the same verb, so calling this with the art id and
	 * then the logo loader id moves the indicator's bottom right corner from one to the other. The
	 * cast needs the indicator's parent to be a RelativeLayout.
	 */
	private void anchorDownloadIndicatorToViewWithId(int anchorViewId)
	{
		// Anchor download indicator to given view id:
		ImageView videoDownloadIndicator = (ImageView) findViewById(R.id.nowplaying_download_indicator);
		RelativeLayout.LayoutParams downloadIndicatorParams = (RelativeLayout.LayoutParams) videoDownloadIndicator.getLayoutParams();
		downloadIndicatorParams.addRule(RelativeLayout.ALIGN_RIGHT, anchorViewId);
		downloadIndicatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchorViewId);
		videoDownloadIndicator.setLayoutParams(downloadIndicatorParams);
	}


	/**
	 * There are three outcomes. If storage is unavailable for a current track, a toast is shown
	 * and nothing else happens. If the track is an online file, the download starts with the
	 * player's sharing data and the indicator refreshes at once to the pending state. In any other
	 * case the host switches tabs.
	 */
	private void downloadCurrentTrack()
	{
		final AudioTrack currentTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		if (currentTrack != null && !Downloader.isStorageAvailable())
		{
			currentTrack.showToastUnableToDownload();
			return;
		}

		if (currentTrack != null && currentTrack.downloadState == AudioTrack.DownloadState.ONLINE_FILE)
		{
			AudioLibrary.downloadTrack(currentTrack, AudioPlayer.getInstance().getSharingData());

			updateDownloadIndicator(currentTrack);
		}
		else
		{
			// This branch is also taken with a null current track, or a track that is already
			// downloaded, downloading or streaming, and it needs hostFragment to be set.
			hostFragment.setCurrentTab(1);
		}
	}

	/**
	 * Returns null before onCreateView has inflated the layout, so callers that check for null can
	 * run early without failing.
	 */
	private View findViewById(int viewId)
	{
		return rootView != null ? rootView.findViewById(viewId) : null;
	}

	private AudioPlayer getPlayer()
	{
		return AudioPlayer.getInstance();
	}

	private ListView getPlaylistView()
	{
		return (ListView) findViewById(R.id.nowplaying_track_list);
	}

	private boolean isDownloadAllowed()
	{
		AudioTrack currentTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		return currentTrack != null && currentTrack.isDownloadable();
	}


	/**
	 * This counts as loading only while the host handler reports DOWNLOADING. A missing host or
	 * handler counts as not loading.
	 */
	private boolean isLoadingPlaylist()
	{
		return (hostFragment != null && hostFragment.getHandler() != null && hostFragment.getHandler().dataState == ActionHandler.DataState.DOWNLOADING);
	}

	private boolean isSharingAllowed()
	{
		SharingData sharingData = AudioPlayer.getInstance().getSharingData();
		return (sharingData != null && sharingData.hasContent());
	}


	/**
	 * Nothing is sent to the player while it is Preparing, but the button is still refreshed. A
	 * negative duration, which updateElapsed treats as a live stream, makes pause stop the player
	 * instead. A player that is not prepared goes through playCurrentTrack instead of start.
	 */
	private void playPause()
	{
		boolean isInPrepStage = (getPlayer().getState() == MediaPlayerState.Preparing);
		if (!isInPrepStage)
		{
			if (getPlayer().isPlaying())
			{
				getPlayer().trackAnalyticsEvent("pause");
				if (getPlayer().getDuration() < 0)
				{
					getPlayer().stop();
				}
				else
				{
					getPlayer().pause();
					wasPlaying = false;
				}
			}
			else
			{
				getPlayer().trackAnalyticsEvent("play");
				if (getPlayer().isPrepared())
				{
					getPlayer().start();
				}
				else
				{
					getPlayer().playCurrentTrack();
				}
				wasPlaying = true;
			}
		}

		// Always perform this, as it also contains logic for displaying the Preparing spinner, etc.
		updatePlayPause();
	}

	/**
	 * Returns early when the inflated layout has no action button. An existing popup is dismissed
	 * and cleared instead of rebuilt, which keeps its width and click listener. Items go in this
	 * order: shuffle, repeat, then share and download only when allowed.
	 */
	private void setupAudioActionMenu()
	{
		if (findViewById(R.id.nowplaying_audioaction) == null)
		{
			return;
		}

		// Clear it out, or create if necessary:
		if (audioActionMenu != null)
		{
			audioActionMenu.dismiss();
			audioActionMenu.clearItems();
		}
		else
		{
			// The dimension is truncated to whole pixels for the popup width.
			int menuWidth = (int) getActivity().getResources().getDimension(R.dimen.popuplist_width);
			audioActionMenu = new ItemPopupWindow(getActivity(), menuWidth, Gravity.END);
			audioActionMenu.setOnPopupItemClickListener(this);
		}

		// Default items that are always present:
		audioActionMenu.addItem(new PopupItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle, R.drawable.nowplaying_audioaction_shuffle));
		// Repeat icon and text are set by updateRepeatMenuItem:
		audioActionMenu.addItem(new PopupItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));

		// Add optional items where allowed:
		if (isSharingAllowed())
		{
			audioActionMenu.addItem(new PopupItem(R.id.menuitem_share, R.string.nowplaying_button_share, R.drawable.nowplaying_audioaction_share));
		}
		if (isDownloadAllowed())
		{
			// Icon 0 is a placeholder; updateAudioActionMenuItems, called just below, sets the
			// real icon and text from the download state.
			audioActionMenu.addItem(new PopupItem(R.id.menuitem_download, R.string.nowplaying_button_download, 0));
		}

		updateAudioActionMenuItems();
	}

	/**
	 * Ids missing from the layout are skipped. Rewind and forward are left out because
	 * setupTrackButtonListeners gives them a touch listener.
	 */
	private void setupButtonClickListeners()
	{
		int[] buttonIds = { R.id.nowplaying_audioaction, R.id.nowplaying_download, R.id.nowplaying_play, R.id.nowplaying_playlist,
			R.id.nowplaying_repeat, R.id.nowplaying_share, R.id.nowplaying_shuffle };
		for (int buttonId : buttonIds)
		{
			View view = findViewById(buttonId);
			if (view != null)
			{
				view.setOnClickListener(this);
			}
		}
	}

	/**
	 Adjusts content so it is scaled and positioned properly for display.
	 */
	private void setupContentContainer()
	{
		// Sets up two layouts. A tablet in landscape gets fixed pixel sizes for side-by-side art
		// and playlist. Any other layout waits until the scroll container is measured and then
		// sizes the art from the measured height. isTabletLandscape is set here and read by later
		// updates, so this must run before them.
		DisplayMetrics metrics = DeviceUtil.getRealMetrics();
		Resources res = getActivity().getResources();
		// The margin applies on both sides, so the dimension is doubled before it is taken from
		// the screen width.
		final int contentMargin = (int) (res.getDimension(R.dimen.nowplaying_ui_content_margin) * 2f);
		int contentContainerWidth = metrics.widthPixels - contentMargin;

		// Offset the seekbar thumb by half its width so it stays within the seekbar bounds:
		SeekBar seek = (SeekBar) findViewById(R.id.nowplaying_seek);
		int seekbarThumbWidth = ContextCompat.getDrawable(TheChurchApp.getAppContext(), SEEKBAR_THUMB_DRAWABLE).getIntrinsicWidth();
		seek.setThumbOffset(seekbarThumbWidth / 2);

		// Tablet in landscape lays content out side by side:
		isTabletLandscape = DeviceUtil.isTablet() && metrics.widthPixels > metrics.heightPixels;

		if (isTabletLandscape)
		{
			// Example with a content width of 2000: grouped width 1880, playlist 740, player
			// column (1880 - 740) / 2 = 570, margin 2000 * 0.06 / 2 = 60, art height 570 * 0.8125
			// = 463.
			int groupedContentWidth = (int) (contentContainerWidth * TABLET_CONTENT_RATIO);
			int playlistWidth = (int) (contentContainerWidth * PLAYLIST_WIDTH_RATIO);
			int playerContentWidth = (groupedContentWidth - playlistWidth) / 2;
			int tabletContentTotalMargin = (int) (contentContainerWidth * (1 - TABLET_CONTENT_RATIO) / 2);
			// The art height is 13/16 of the player column width; the int cast drops the fraction.
			int horizAlbumArtOffset = (int) (playerContentWidth * 0.8125);

			// Album art:
			View albumArtElement = findViewById(R.id.nowplaying_albumart_container);
			// The art container is one margin wider than the column and gives that width back as
			// right padding, e.g. 630 wide with 60 padding, 463 tall.
			ViewUtil.setViewSize(albumArtElement, playerContentWidth + tabletContentTotalMargin, horizAlbumArtOffset);
			albumArtElement.setPadding(0, 0, tabletContentTotalMargin, 0);
			setupLogoLoaderContainer(horizAlbumArtOffset, tabletContentTotalMargin);

			// Title:
			ViewUtil.setViewSize(findViewById(R.id.nowplaying_text_rows), playerContentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Playlist:
			View playlist = findViewById(R.id.nowplaying_track_list);
			// The playlist is one margin wider than its share, padded on the left, and as tall as
			// the player column is wide, e.g. 800 x 570.
			ViewUtil.setViewSize(playlist, playlistWidth + tabletContentTotalMargin, playerContentWidth);
			playlist.setPadding(tabletContentTotalMargin, 0, 0, 0);

			// Two player columns plus one margin plus one full thumb width, e.g. 570 * 2 + 60 +
			// thumb.
			ViewUtil.setViewSize(seek, (playerContentWidth * 2) + tabletContentTotalMargin + seekbarThumbWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			// Size content once the scroll view container has been measured:
			View rootView = this.rootView;
			final View scrollViewContainer = findViewById(R.id.nowplaying_scrollview_container);
			assert scrollViewContainer != null;
			// The view heights are not known until layout. The listener runs on each pre-draw
			// until the container has a nonzero size, then removes itself so the sizing happens
			// once. It returns true so drawing goes on.
			scrollViewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{
					if (scrollViewContainer.getWidth() > 0 && scrollViewContainer.getHeight() > 0)
					{
						// Only needed once:
						if (scrollViewContainer.getViewTreeObserver().isAlive())
						{
							scrollViewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						int measuredContainerH = scrollViewContainer.getMeasuredHeight();
						// The art takes the measured height minus the title area, e.g. 1200 - 200
						// = 1000 px, and the logo loader is made a square of that size.
						int albumArtHeight = measuredContainerH - (int) getResources().getDimension(R.dimen.nowplaying_ui_title_height);

						ViewUtil.setViewSize((RelativeLayout) findViewById(R.id.nowplaying_primary_content),
							ViewGroup.LayoutParams.MATCH_PARENT, measuredContainerH);

						// Size album art container:
						ViewUtil.setViewSize((RelativeLayout) findViewById(R.id.nowplaying_albumart_container),
							ViewGroup.LayoutParams.MATCH_PARENT, albumArtHeight);

						// Position overlay logo loader:
						LogoLoader.setupLogoLoaderFull(rootView, albumArtHeight, albumArtHeight,
							R.color.logo_loader_foreground, 0.7F, true);

						// Show the content once it is sized:
						View scrollView = findViewById(R.id.nowplaying_content_scroll_view);
						assert scrollView != null;
						// The content is hidden until this point, so it never shows at its unsized
						// layout.
						scrollView.setVisibility(View.VISIBLE);
					}

					return true;
				}
			});

			// On this layout the bar keeps its size and is padded by half a thumb on each side so
			// the thumb stays inside it at 0 and at max.
			int seekbarThumbOffsetHoriz = seekbarThumbWidth / 2;
			seek.setPadding(seekbarThumbOffsetHoriz, 0, seekbarThumbOffsetHoriz, 0);
		}
	}

	/**
	 * Makes the logo loader a square the size of the art height and pads it on the right by the
	 * same amount as the art container so they line up. It starts invisible; the art load outcome
	 * and updateContent decide when it shows.
	 */
	private void setupLogoLoaderContainer(int horizAlbumArtOffset, int paddingRight)
	{
		View logoContainer = LogoLoader.setupLogoLoaderFull(rootView, horizAlbumArtOffset, horizAlbumArtOffset,
			R.color.logo_loader_foreground, 0.9F, false);

		if (paddingRight > 0 && logoContainer != null)
		{
			logoContainer.setPadding(0, 0, paddingRight, 0);
		}

		if (logoContainer != null)
		{
			logoContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each call makes a new adapter over the current playlist; updatePlaylist calls this again
	 * when the playlist's hash no longer matches.
	 */
	private void setupPlaylist()
	{
		ListView trackListView = getPlaylistView();
		trackListView.setAdapter(new NowPlayingPlaylistAdapter(getActivity(), AudioPlayer.getInstance().getPlaylist()));
		trackListView.setOnItemClickListener(this);
	}

	private void setupSeekBarListener()
	{
		SeekBar seek = (SeekBar) findViewById(R.id.nowplaying_seek);
		seek.setOnSeekBarChangeListener(this);
	}

	/**
	 * Non-empty strings are packed into fields in order, skipping gaps. Example: title "A", empty
	 * artist, alt rows "B", null, "C" gives title A, subtitle B, alt1 C; alt2 and alt3 are cleared
	 * and fieldIndex ends at 3.
	 */
	private void setupTitleFields(AudioTrack curTrack)
	{
		int[] fieldIds = { R.id.nowplaying_title, R.id.nowplaying_subtitle, R.id.nowplaying_alt1, R.id.nowplaying_alt2, R.id.nowplaying_alt3 };
		String[] fieldStrings = { curTrack.title, curTrack.artist,
			curTrack.getAlternativeRow(0), curTrack.getAlternativeRow(1), curTrack.getAlternativeRow(2) };

		int numIds = fieldIds.length;

		int fieldIndex = 0;
		for (int stringIndex = 0; fieldIndex < numIds && stringIndex < fieldStrings.length; stringIndex++)
		{
			if (StringUtils.hasText(fieldStrings[stringIndex]))
			{
				ViewUtil.setTextById(rootView, fieldIds[fieldIndex], fieldStrings[stringIndex], true);
				fieldIndex++;
			}
			else
			{
				// This clears the slot that the next non-empty string will fill, so a field
				// emptied here can still get text later in the loop.
				ViewUtil.setTextById(rootView, fieldIds[fieldIndex], null, false);
			}
		}

		// Clear any fields left unused by this track:
		for (int unusedIndex = fieldIndex; unusedIndex < numIds; unusedIndex++)
		{
			ViewUtil.setTextById(rootView, fieldIds[unusedIndex], null, false);
		}

		// The secondary block shows only when at least three strings were placed, that is, when an
		// alt field has text.
		ViewUtil.applyVisibility(findViewById(R.id.nowplaying_secondary_content), fieldIndex > 2,
			View.GONE, false);
	}

	/**
	 * One listener serves both rewind and forward and acts by view id. A tap moves to the previous
	 * or next track when there is a playlist, and otherwise seeks 15 000 ms. Holding the button
	 * scans, with true for backward, and lifting the finger ends the scan.
	 */
	private void setupTrackButtonListeners()
	{
		final NowPlayingUIFragment fragment = this;
		LongTouchListener trackListener = new LongTouchListener(getActivity())
		{
			@Override
			public void onTouchDown(View view)
			{

			}

			@Override
			public void onClick(View view)
			{
				switch (view.getId())
				{
					case R.id.nowplaying_forward:
						if (fragment.isPlaylist)
						{
							fragment.getPlayer().playNextAudioTrack();
						}
						else
						{
							// With no playlist, a forward tap at 40 000 ms asks the player for 55
							// 000 ms; no bounds are applied here.
							fragment.getPlayer().seekToPosition(getPlayer().getCurrentPosition() + 15 * 1000);
						}
						break;

					case R.id.nowplaying_rewind:
						if (fragment.isPlaylist)
						{
							fragment.getPlayer().playPreviousAudioTrack();
						}
						else
						{
							fragment.getPlayer().seekToPosition(getPlayer().getCurrentPosition() - 15 * 1000);
						}
						break;
				}

				// A full refresh follows a tap because a track change alters the art, titles and
				// elapsed time.
				updateContent();
			}

			@Override
			public void onLongTouchAction(View view)
			{
				switch (view.getId())
				{
					case R.id.nowplaying_forward:
						getPlayer().scan(false);
						break;

					case R.id.nowplaying_rewind:
						getPlayer().scan(true);
						break;
				}

				updatePlayPause();
			}

			@Override
			public void onTouchUp(View view)
			{
				// This runs after a plain tap too, so endScan must be harmless when no scan is
				// running.
				getPlayer().endScan();
			}
		};

		ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
		if (rewindButton != null)
		{
			rewindButton.setOnTouchListener(trackListener);
		}

		ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
		if (forwardButton != null)
		{
			forwardButton.setOnTouchListener(trackListener);
		}
	}

	/**
	 * Toggles between the playlist and the track content with fades. Enabled flags change first,
	 * so the view fading out stops taking touches. The completion state is checked again
	 * afterwards because it depends on whether the playlist is visible.
	 */
	private void showHidePlaylist()
	{
		View scrollView = findViewById(R.id.nowplaying_content_scroll_view);
		ListView playlist = getPlaylistView();

		// Toggle between the playlist and the track content:
		boolean isCurrentlyGone = playlist.getVisibility() != View.VISIBLE;
		updatePlaylist();

		playlist.setEnabled(isCurrentlyGone);
		scrollView.setEnabled(!isCurrentlyGone);

		ViewUtil.fadeVisibility(playlist, isCurrentlyGone, getActivity());
		ViewUtil.fadeVisibility(scrollView, !isCurrentlyGone, getActivity());
		updatePlaybackCompleted(getPlayer().isPlaybackCompleted() && !isLoadingPlaylist(), getPlayer().isUnrecoverableError());
	}

	/**
	 * Each item is refreshed by its id. Share has no state and is left as it is.
	 */
	private void updateAudioActionMenuItems()
	{
		if (audioActionMenu != null)
		{
			for (int itemIndex = 0; itemIndex < audioActionMenu.getItemCount(); itemIndex++)
			{
				PopupItem popupItem = audioActionMenu.getItemAt(itemIndex);
				int itemId = popupItem.getItemId();

				switch (itemId)
				{
					case R.id.menuitem_download:
						updateDownloadMenuItem(popupItem);
						break;

					case R.id.menuitem_repeat:
						updateRepeatMenuItem(popupItem);
						break;

					case R.id.menuitem_shuffle:
						updateShuffleMenuItem(popupItem);
						break;
				}
			}
		}
	}

	/**
	 * Repeat is checked for any mode other than REPEAT_NONE, and REPEAT_ONE gets its own button
	 * drawable.
	 */
	private void updateAudioPlayerSettingsButtons()
	{
		AudioPlayer player = AudioPlayer.getInstance();
		CheckBox checkbox;

		if ((checkbox = (CheckBox) findViewById(R.id.nowplaying_shuffle)) != null)
		{
			checkbox.setChecked(player.isShuffle());
		}

		if ((checkbox = (CheckBox) findViewById(R.id.nowplaying_repeat)) != null)
		{
			AudioPlayer.RepeatState repeatState = player.getRepeatState();
			checkbox.setChecked(repeatState != AudioPlayer.RepeatState.REPEAT_NONE);
			if (repeatState == AudioPlayer.RepeatState.REPEAT_ONE)
			{
				checkbox.setButtonDrawable(R.drawable.button_nowplaying_repeat_one);
			}
			else
			{
				checkbox.setButtonDrawable(R.drawable.nowplaying_button_repeat);
			}
		}
	}

	/**
	 * Buffering within 2% of max is shown as full. With max 100000, buffered 98500 leaves a gap of
	 * 1500 < 2000 and fills to 100000, while 97000 leaves 3000 and shows 97000. A value above max
	 * is clamped to max.
	 */
	private void updateBuffered()
	{
		// Fill the buffer indicator completely once buffering is nearly done:
		SeekBar seek = (SeekBar) findViewById(R.id.nowplaying_seek);
		int buffered = getPlayer().getBuffered();
		int max = seek.getMax();
		seek.setSecondaryProgress(buffered > max || (max - buffered) < (max * 0.02) ? max : buffered);
	}

	/**
	 * The main refresh. The controls show once there is a track or a playlist is loading. Art is
	 * handled in three cases: loading, a current track, or neither. After that come the playlist,
	 * completion or error state, action menu, share and download buttons, and the download
	 * indicator.
	 */
	private void updateContent()
	{
		ImageView albumArtView = (ImageView) findViewById(R.id.nowplaying_albumart);
		View albumArtLoading = findViewById(R.id.nowplaying_albumart_loading);
		AudioPlayer player = AudioPlayer.getInstance();
		AudioTrack curTrack = player.getCurrentAudioTrack();

		if (curTrack != null || isLoadingPlaylist())
		{
			// Make controls visible as soon as something is ready:
			View controlsContainer = findViewById(R.id.nowplaying_controls_container);
			if (controlsContainer != null)
			{
				controlsContainer.setVisibility(View.VISIBLE);
			}
		}

		if (isLoadingPlaylist())
		{
			if (albumArtView != null)
			{
				albumArtView.setVisibility(View.INVISIBLE);
			}

			if (albumArtLoading != null)
			{
				albumArtLoading.setVisibility(View.VISIBLE);
			}
		}
		else if (curTrack != null)
		{
			// The view's tag is compared with both the art URL and the local art file path, and a
			// match on either skips the reload.
			String curAlbumArt = (String) albumArtView.getTag();
			String albumArt = NetUtil.toStringOr(curTrack.getAlbumArtUrl(), null);
			String albumFilePath = curTrack.albumArtFilePath;
			// No URL from NetUtil.toStringOr means no art for this track, and the logo loader
			// shows instead.
			boolean shouldDisplayAlbumArt = albumArt != null;

			if (shouldDisplayAlbumArt)
			{
				if (curAlbumArt != null && (curAlbumArt.equals(albumArt) || curAlbumArt.equals(albumFilePath)))
				{
					if (albumArtView != null)
					{
						albumArtView.setVisibility(View.VISIBLE);
						if (albumArtView.getWidth() > 0 && albumArtView.getHeight() > 0)
						{
							anchorDownloadIndicatorToViewWithId(R.id.nowplaying_albumart);
						}
					}
				}
				else
				{
					if (albumArtLoading != null)
					{
						albumArtLoading.setVisibility(View.VISIBLE);
					}

					if (albumArtView != null)
					{
						ViewUtil.clearVisibilityOverride(albumArtView);
						albumArtView.setVisibility(View.INVISIBLE);
					}

					anchorDownloadIndicatorToViewWithId(R.id.logo_loader_container);
					// The result arrives through getAlbumArtLoadDelegate, which sizes and reveals
					// the art and moves the indicator.
					ImageLoader.displayWithListener(albumArtView, curTrack.getAlbumArtSource(), true, getAlbumArtLoadDelegate());
				}
			}
			else
			{
				if (albumArtView != null)
				{
					albumArtView.setVisibility(View.INVISIBLE);
				}

				anchorDownloadIndicatorToViewWithId(R.id.logo_loader_container);
			}

			// This sets the starting loader state; the load delegate later hides it on success or
			// shows it on failure.
			LogoLoader.setLoaderVisibility(rootView, shouldDisplayAlbumArt ? View.INVISIBLE : View.VISIBLE);

			// Set track name, service name label etc.:
			setupTitleFields(curTrack);

			// Disable scrubbing of online streams:
			View seek = findViewById(R.id.nowplaying_seek);
			// Online streams cannot be scrubbed, and updateElapsed also holds their progress at
			// max.
			boolean isOnlineStream = curTrack.downloadState == AudioTrack.DownloadState.ONLINE_STREAM;
			seek.setEnabled(!isOnlineStream);

			// The display starts from the track's saved position until the player reports a new
			// one.
			updateElapsed(curTrack.lastPlayedPosition);
		}

		// This refresh runs before updatePlaybackCompleted, which reads the playlist visibility.
		updatePlaylist();

		// Show the completion or error state as needed:
		updatePlaybackCompleted(player.isPlaybackCompleted() && !isLoadingPlaylist(), player.isUnrecoverableError());

		// Setup audio action menu as needed - do this after state checks:
		setupAudioActionMenu();

		// Show share/download buttons only where allowed:
		ViewUtil.applyVisibility(findViewById(R.id.nowplaying_share), isSharingAllowed(), View.GONE, true);
		// Share collapses with GONE, but download uses INVISIBLE so it keeps its space in the row.
		ViewUtil.applyVisibility(findViewById(R.id.nowplaying_download), isDownloadAllowed(), View.INVISIBLE, true);

		updateDownloadIndicator(curTrack);
	}

	/**
	 * Shows the downloaded icon for a finished download and the downloading icon for pending or
	 * in-progress downloads. Otherwise it fades out, including when there is no track.
	 */
	private void updateDownloadIndicator(AudioTrack curTrack)
	{
		ImageView indicator = (ImageView) findViewById(R.id.nowplaying_download_indicator);
		if (curTrack != null && curTrack.isDownloadComplete())
		{
			indicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
			ViewUtil.fadeVisibility(indicator, true, getActivity());
		}
		else if (curTrack != null && (curTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_PENDING ||
			curTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS))
		{
			indicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
			ViewUtil.fadeVisibility(indicator, true, getActivity());
		}
		else
		{
			ViewUtil.fadeVisibility(indicator, false, getActivity());
		}
	}

	/**
	 * The default download text and icon stay unless the track is complete or pending or in
	 * progress.
	 */
	private void updateDownloadMenuItem(PopupItem popupItem)
	{
		AudioTrack audioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();

		int resId = R.drawable.icon_audioactionmenu_download;
		int textId = R.string.nowplaying_button_download;

		if (audioTrack != null) {
			if (audioTrack.isDownloadComplete()) {
				resId = R.drawable.icon_audioactionmenu_downloaded;
				textId = R.string.nowplaying_button_downloaded;
			} else if (audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_PENDING ||
					audioTrack.downloadState == AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS) {
				resId = R.drawable.icon_audioactionmenu_downloading;
				textId = R.string.nowplaying_button_downloading;
			}
		}

		popupItem.setIconRes(resId);
		popupItem.setTextRes(textId);
	}


	/**
	 * elapsed is in milliseconds. The total is the player's duration while playing, and otherwise
	 * the track's stored duration times 1000.
	 */
	private void updateElapsed(int elapsed)
	{
		// Guard against a missing player:
		if (getPlayer() == null)
		{
			return;
		}

		AudioTrack curTrack = getPlayer().getCurrentAudioTrack();
		boolean isOnlineStream = curTrack != null && curTrack.downloadState == AudioTrack.DownloadState.ONLINE_STREAM;

		SeekBar seek = (SeekBar) findViewById(R.id.nowplaying_seek);
		TextView elapsedTextView = (TextView) findViewById(R.id.nowplaying_elapsed);
		TextView elapsedScrubTextView = (TextView) findViewById(R.id.nowplaying_elapsed_scrub);
		TextView remainingTextView = (TextView) findViewById(R.id.nowplaying_remaining);

		AudioPlayer player = AudioPlayer.getInstance();

		boolean isPlaying = player.isPlaying();
		boolean isLoading = (player.getState() == MediaPlayerState.Preparing ||
			player.getState() == MediaPlayerState.Seeking) && !player.isScanning();

		int total = 0;
		if (curTrack != null)
		{
			if (isPlaying)
			{
				total = player.getDuration();
			}
			else
			{
				// The cast applies before the multiplication, so any fraction is dropped first:
				// 245.7 becomes 245 000.
				total = (int) curTrack.duration * 1000;
			}
		}

		// A negative total is treated as a live stream. The seek bar and time labels are hidden,
		// and rewind and forward are disabled and dimmed to 0.2. This runs only while the bar is
		// still visible, so it happens once per switch.
		if (total < 0)
		{
			if (seek.getVisibility() == View.VISIBLE)
			{
				ViewUtil.fadeVisibility(seek, false, getContext());
				elapsedTextView.setVisibility(View.INVISIBLE);
				remainingTextView.setVisibility(View.INVISIBLE);

				ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
				assert rewindButton != null;
				ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
				assert forwardButton != null;

				// Shut down all track buttons if it appears we're looking at live stream:
				forwardButton.setEnabled(false);
				rewindButton.setEnabled(false);
				forwardButton.setAlpha(0.2f);
				rewindButton.setAlpha(0.2f);
			}
		}
		else
		{
			// remaining is computed before the substitution below. A total under 1000 ms, such as
			// 0 with no track, sets the max to 100000.
			int remaining = total - elapsed;
			if (total < 1000)
			{
				total = 100000;
			}
			seek.setMax(total);
			// Streams pin progress at max; otherwise progress is left alone during a drag so the
			// user's thumb position is not overwritten.
			if (isOnlineStream)
			{
				seek.setProgress(total);
			}
			else if (!isScrubbing)
			{
				seek.setProgress(elapsed);
			}

			// While Preparing both labels get -1, and streams always get -1 for remaining.
			int elapsedToDisplay = player.getState() == MediaPlayerState.Preparing ? -1 : elapsed;
			int remainingToDisplay = player.getState() != MediaPlayerState.Preparing && !isOnlineStream ? remaining : -1;
			String elapsedStr = TextUtil.formatTime(elapsedToDisplay, true);
			elapsedTextView.setText(elapsedStr);
			elapsedScrubTextView.setText(elapsedStr);
			remainingTextView.setText(TextUtil.formatTime(remainingToDisplay, false));

			// The labels dim while loading, which here means Preparing or Seeking but not
			// scanning.
			float alpha = isLoading ? 0.2f : 1f;
			elapsedTextView.setAlpha(alpha);
			remainingTextView.setAlpha(alpha);

			updateBuffered();
		}

		updatePlayPause();
	}

	/**
	 * Loading means Preparing or Seeking without a scan. While loading, the button is disabled,
	 * shows the pause icon and is swapped for the spinner. The swap is instant during onCreateView
	 * and faded after that.
	 */
	private void updatePlayPause()
	{
		ImageButton playButton = (ImageButton) findViewById(R.id.nowplaying_play);
		MediaPlayerState playerState = getPlayer().getState();
		boolean isLoading = ((playerState == MediaPlayerState.Preparing || playerState == MediaPlayerState.Seeking) && !getPlayer().isScanning());

		playButton.setEnabled(!isLoading);

		if (isLoading || getPlayer().isPlaying())
		{
			playButton.setImageResource(R.drawable.nowplaying_button_pause);
		}
		else
		{
			playButton.setImageResource(R.drawable.nowplaying_button_play);
		}

		if (isCreatingView)
		{
			ViewUtil.setViewVisible(findViewById(R.id.nowplaying_play_loading), isLoading);
			ViewUtil.applyVisibility(playButton, !isLoading, View.INVISIBLE, false);
		}
		else
		{
			ViewUtil.fadeVisibility(findViewById(R.id.nowplaying_play_loading), isLoading, getActivity());
			ViewUtil.fadeVisibility(playButton, !isLoading, getActivity());
		}
	}

	private void updatePlaybackCompleted(boolean isCompleted, boolean isUnrecoverableError)
	{
		// A tablet in landscape always counts as showing the audio view; otherwise that holds only
		// while the playlist is hidden.
		boolean isAudioViewState = (isTabletLandscape) || !ViewUtil.isViewVisible(getPlaylistView());

		ViewUtil.setViewVisible(findViewById(R.id.nowplaying_alldone), isCompleted);
		ViewUtil.setViewVisible(findViewById(R.id.nowplaying_content_scroll_view), isAudioViewState && !isCompleted);
		ViewUtil.setViewVisible(findViewById(R.id.nowplaying_seek_container), isAudioViewState && !isCompleted);

		// The error state reuses the completion labels:
		int errorStringId = isUnrecoverableError ? R.string.error_generic : R.string.nowplaying_alldone_title;
		// An unrecoverable error changes only the labels; whether the panel shows depends on
		// isCompleted alone.
		int errorSubStringId = isUnrecoverableError ?  R.string.error_content_failed : R.string.nowplaying_alldone_subtitle;
		((TextView) findViewById(R.id.nowplaying_alldone_title)).setText(errorStringId);
		((TextView) findViewById(R.id.nowplaying_alldone_subtitle)).setText(errorSubStringId);

		// Turn off/on navigation buttons as needed:
		int[] buttonIds = { R.id.nowplaying_audioaction, R.id.nowplaying_download, R.id.nowplaying_play, R.id.nowplaying_share };
		// Rewind, forward, shuffle, repeat and the playlist button are not in this list, so
		// completion leaves them enabled.
		for (int buttonId : buttonIds)
		{
			View view = findViewById(buttonId);
			if (view != null)
			{
				view.setEnabled(!isCompleted);
			}
		}

		View seekControls = findViewById(R.id.nowplaying_controls_container);
		if (seekControls != null)
		{
			seekControls.setVisibility(isCompleted ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * A playlist needs more than one track, and a single track gets the 15-second skip icons. A
	 * matching hash only refreshes the adapter; a different hash gets a new one. On the first pass
	 * from onCreateView the adapter is still null, and setupPlaylist runs right after.
	 */
	private void updatePlaylist()
	{
		ListView trackListView = getPlaylistView();
		List<AudioTrack> playlist = AudioPlayer.getInstance().getPlaylist();
		isPlaylist = playlist.size() > 1;

		if (isPlaylist)
		{
			NowPlayingPlaylistAdapter adapter = (NowPlayingPlaylistAdapter) trackListView.getAdapter();
			if (adapter != null)
			{
				// Avoid alpha/visibility hiccups if possible:
				if (adapter.dataSourceMatchesHash(playlist.hashCode()))
				{
					adapter.notifyDataSetChanged();
				}
				else
				{
					setupPlaylist();
				}
			}

			// Tablet landscape always shows the playlist:
			if (isTabletLandscape)
			{
				trackListView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackListView != null)
		{
			// Without a playlist, tablet landscape collapses the list with GONE while a phone
			// keeps its space with INVISIBLE.
			trackListView.setVisibility(isTabletLandscape ? View.GONE : View.INVISIBLE);
		}

		// Show items while not loading:
		boolean shouldDisplayPrevNext = isPlaylist && !isLoadingPlaylist();

		View playlistButton = findViewById(R.id.nowplaying_playlist);
		if (playlistButton != null)
		{
			if (isCreatingView)
			{
				ViewUtil.applyVisibility(playlistButton, shouldDisplayPrevNext, View.INVISIBLE, false);
			}
			else
			{
				ViewUtil.fadeVisibility(playlistButton, shouldDisplayPrevNext, getActivity());
			}
			playlistButton.setEnabled(shouldDisplayPrevNext);
		}

		// The previous and next icons also show while a playlist is loading, even though the
		// toggle button stays hidden then.
		shouldDisplayPrevNext = isPlaylist || isLoadingPlaylist();

		ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
		if (rewindButton != null)
		{
			rewindButton.setImageResource(shouldDisplayPrevNext ? R.drawable.nowplaying_button_previous : R.drawable.nowplaying_button_rewind_15);
		}

		ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
		if (forwardButton != null)
		{
			forwardButton.setImageResource(shouldDisplayPrevNext ? R.drawable.nowplaying_button_next : R.drawable.nowplaying_button_fastforward_15);
		}
	}

	/**
	 * The item is checked for REPEAT_ONE and REPEAT_ALL. REPEAT_ALL keeps the default icon and
	 * changes only the text, while REPEAT_ONE changes both.
	 */
	private void updateRepeatMenuItem(PopupItem popupItem)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		AudioPlayer.RepeatState repeatState = player.getRepeatState();
		popupItem.setChecked(repeatState != AudioPlayer.RepeatState.REPEAT_NONE);

		int repeatIcon = R.drawable.nowplaying_audioaction_repeat;
		int repeatTextId = R.string.nowplaying_button_repeat;
		if (repeatState == AudioPlayer.RepeatState.REPEAT_ONE)
		{
			repeatIcon = R.drawable.icon_audioactionmenu_repeat_one;
			repeatTextId = R.string.nowplaying_button_repeat_one;
		}
		else if (repeatState == AudioPlayer.RepeatState.REPEAT_ALL)
		{
			repeatTextId = R.string.nowplaying_button_repeat_all;
		}

		popupItem.setIconRes(repeatIcon);
		popupItem.setTextRes(repeatTextId);
	}

	/**
	 * Places the scrub bubble above the thumb. Example: progress 50000 of 100000, bar width 1000,
	 * thumb 40, left 20, bubble background 120: 0.5 * 960 + 20 - 60 = 440, plus 20 for half the
	 * thumb gives x = 460. Tablet landscape adds one content margin.
	 */
	private void updateScrubIndicator(SeekBar seekBar)
	{
		View scrubberElement = findViewById(R.id.now_playing_scrub_indicator);
		View scrubberBackground = findViewById(R.id.now_playing_scrub_indicator_background);

		double percent = (double) seekBar.getProgress() / seekBar.getMax();
		int thumbWidth = ContextCompat.getDrawable(TheChurchApp.getAppContext(), SEEKBAR_THUMB_DRAWABLE).getIntrinsicWidth();
		int scrubTrackWidth = (int) (percent * (seekBar.getWidth() - thumbWidth) + seekBar.getLeft()) - scrubberBackground.getWidth() / 2;

		if (isTabletLandscape)
		{
			scrubTrackWidth += (int) getActivity().getResources().getDimension(R.dimen.nowplaying_ui_content_margin);
		}

		scrubberElement.setX(scrubTrackWidth + (thumbWidth / 2));
	}

	private void updateShuffleMenuItem(PopupItem popupItem)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		popupItem.setChecked(player.isShuffle());
	}

	/**
	 * A public entry point to the full refresh, also called from onCreateView.
	 */
	public void initializeContent()
	{
		updateContent();
	}


	/**
	 * On a phone with the playlist showing, back closes the playlist and is consumed; otherwise
	 * false lets the caller handle it.
	 */
	public boolean onBackKeyPressed()
	{
		if (!isTabletLandscape && getPlaylistView().getVisibility() == View.VISIBLE)
		{
			showHidePlaylist();
			return true;
		}

		return false;
	}

	/**
	 * The percent argument is ignored, and the buffered amount is read from the player again.
	 */
	@Override
	public void onBufferedChanged(int bufferPercent)
	{
		updateBuffered();
	}

	/**
	 * While a playlist loads, taps on the playlist, play, download and share buttons are dropped;
	 * shuffle, repeat and the action menu still work. The action menu exists whenever its button
	 * does, because setupAudioActionMenu creates it for that case.
	 */
	@Override
	public void onClick(View v)
	{
		if (isLoadingPlaylist())
		{
			switch (v.getId())
			{
				// Ignore track actions while the playlist is loading:
				case R.id.nowplaying_playlist:
				case R.id.nowplaying_play:
				case R.id.nowplaying_download:
				case R.id.nowplaying_share:
					return;
			}
		}

		switch (v.getId())
		{
			case R.id.nowplaying_playlist:
			{
				showHidePlaylist();
				break;
			}

			case R.id.nowplaying_play:
			{
				playPause();
				break;
			}

			case R.id.nowplaying_shuffle:
			{
				AudioPlayer player = AudioPlayer.getInstance();
				player.setShuffle(!player.isShuffle());
				updateAudioPlayerSettingsButtons();
				updatePlaylist();
				break;
			}

			case R.id.nowplaying_repeat:
			{
				AudioPlayer player = AudioPlayer.getInstance();
				player.toggleRepeatState();
				updateAudioPlayerSettingsButtons();
				break;
			}

			case R.id.nowplaying_download:
			{
				downloadCurrentTrack();
				break;
			}

			case R.id.nowplaying_audioaction:
			{
				updateAudioActionMenuItems();
				audioActionMenu.showAnchoredTo(v);
				break;
			}

			case R.id.nowplaying_share:
			{
				shareCurrentTrack();
				break;
			}
		}
	}


	/**
	 * The order matters. setupContentContainer sets isTabletLandscape before the first refresh
	 * reads it, and the isCreatingView window makes those first updates instant instead of faded.
	 * Click handlers are attached only after the first refresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.now_playing_ui, container, false);

		isCreatingView = true;
		setupContentContainer();
		initializeContent();
		setupSeekBarListener();
		setupPlaylist();
		setupAudioActionMenu();
		updateAudioPlayerSettingsButtons();
		isCreatingView = false;

		setupButtonClickListeners();
		setupTrackButtonListeners();

		// Listen for library changes to refresh download state:
		AudioLibrary.addListener(this);

		return rootView;
	}

	/**
	 * Both listeners are removed here even though the player listener was added in onResume. The
	 * menu is dismissed and dropped so the next onCreateView builds a new one for the current
	 * activity.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		AudioPlayer.removeAudioPlayerChangedListener(this);
		AudioLibrary.removeListener(this);

		if (audioActionMenu != null)
		{
			audioActionMenu.dismiss();
			audioActionMenu = null;
		}
	}


	/**
	 * Positions past the playlist end are ignored. Tapping the current track toggles play and
	 * pause; any other track starts the playlist there with the host handler's sharing data, which
	 * needs host and handler to be set.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Determine selected track based on position and play logic accordingly:
		List<AudioTrack> playlist = AudioPlayer.getInstance().getPlaylist();
		AudioTrack currentTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		if (playlist.size() > position)
		{
			AudioTrack trackToPlay = playlist.get(position);
			if (trackToPlay.matches(currentTrack))
			{
				playPause();

			} else
			{
				AudioPlayer.getInstance().startPlaylistAtPosition(position, hostFragment.getHandler().sharingData);
				updatePlaylist();
			}
		}
	}

	@Override
	public void onLibraryChanged() {	}

	/**
	 * Refreshes when the deleted track is the current one or when there is no current track, and
	 * clears wasPlaying.
	 */
	@Override
	public void onLocalAudioTrackDeleted(AudioTrack audioTrack, AudioPlayer audioPlayer)
	{
		AudioTrack currentTrack = audioPlayer.getCurrentAudioTrack();
		if (currentTrack == null || currentTrack.matches(audioTrack))
		{
			wasPlaying = false;
			updateContent();
			updatePlayPause();
		}
	}

	/**
	 * Resets the elapsed display to zero when a track finishes.
	 */
	@Override
	public void onPlaybackComplete(AudioTrack track)
	{
		Log.d(TAG, "onPlaybackComplete");
		updateElapsed(0);
	}

	/**
	 * Most state changes only affect the play button. Preparing and Error need the full refresh,
	 * which also shows the error labels, and any other state is ignored.
	 */
	@Override
	public void onPlayerStateChanged(MediaPlayerState state)
	{
		switch (state)
		{
			case Started:
			case Paused:
			case PlaybackCompleted:
			case Stopped:
			case Prepared:
				updatePlayPause();
				break;

			case Preparing:
			case Error:
				updateContent();
				break;
		}
	}

	/**
	 * Same rule as onClick: download and share are ignored while a playlist loads. Shuffle and
	 * repeat refresh the items in place and return true; download, share and ignored items return
	 * false.
	 */
	@Override
	public boolean onPopupItemClick(ItemPopupWindow sender, PopupItem popupItem)
	{
		if (isLoadingPlaylist())
		{
			switch (popupItem.getItemId())
			{
				// Ignore track actions while the playlist is loading:
				case R.id.menuitem_download:
				case R.id.menuitem_share:
					return false;
			}
		}

		AudioPlayer player = AudioPlayer.getInstance();
		switch (popupItem.getItemId())
		{
			case R.id.menuitem_shuffle:
			{
				player.setShuffle(!player.isShuffle());
				updateAudioActionMenuItems();
				updatePlaylist();
				return true;
			}

			case R.id.menuitem_repeat:
			{
				player.toggleRepeatState();
				updateAudioActionMenuItems();
				return true;
			}

			case R.id.menuitem_download:
			{
				downloadCurrentTrack();
				break;
			}

			case R.id.menuitem_share:
			{
				shareCurrentTrack();
				break;
			}
		}

		return false;
	}

	/**
	 * Updates are skipped while seeking, scanning or scrubbing so the bar does not jump under a
	 * drag or during a seek. The track and duration arguments are not used.
	 */
	@Override
	public void onPositionChanged(AudioTrack track, int position, int duration)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		if (player.getState() != MediaPlayerState.Seeking && !player.isScanning() && !isScrubbing)
		{
			updateElapsed(position);
		}
	}


	/**
	 * Only user drags are handled. The label refresh leaves progress alone because isScrubbing is
	 * set, and the bubble follows the thumb.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser)
		{
			updateElapsed(progress);
			updateScrubIndicator(seekBar);
		}
	}

	/**
	 * This registration pairs with the removal in onDestroyView, not with onPause.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		AudioPlayer.addAudioPlayerChangedListener(this);
	}

	@Override
	public void onSeekComplete(AudioPlayer audioPlayer)
	{
		Log.d(TAG, "onSeekComplete");
		updatePlayPause();
		updateElapsed(audioPlayer.getCurrentPosition());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Set before any progress callbacks so updateElapsed leaves the dragged position alone.
		isScrubbing = true;
		View scrubberElement = findViewById(R.id.now_playing_scrub_indicator);
		assert scrubberElement != null;
		scrubberElement.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Cleared before the seek so later position callbacks update the bar again. When the
		// target lies past the buffered amount, the button is refreshed at once to reflect the
		// seek.
		isScrubbing = false;
		ViewUtil.fadeVisibility(findViewById(R.id.now_playing_scrub_indicator), false, getActivity());
		getPlayer().seekToPosition(seekBar.getProgress());
		if (AudioPlayer.getInstance().getBuffered() < seekBar.getProgress())
		{
			updatePlayPause();
		}
	}

	/**
	 * Updates only refresh the indicator when they concern the current track.
	 */
	@Override
	public void onTrackUpdated(AudioTrack audioTrack)
	{
		if (audioTrack != null && audioTrack.matches(AudioPlayer.getInstance().getCurrentAudioTrack()))
		{
			updateDownloadIndicator(audioTrack);
		}
	}

	/**
	 * Opens a chooser over the player's share intent. When the default URL has text, email and SMS
	 * intents carrying it are added through EXTRA_INITIAL_INTENTS, which the system lists before
	 * the other targets.
	 */
	public void shareCurrentTrack()
	{
		Intent intent = AudioPlayer.getInstance().getSharingData().createShareIntent();
		Intent chooserIntent = Intent.createChooser(intent, "Share via");

		// Offer additional share targets for the default URL:
		String contentToShare = AudioPlayer.getInstance().getSharingData().getDefaultUrl();
		if (StringUtils.hasText(contentToShare))
		{
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {
				AppInfo.createEmailIntent(getActivity(), contentToShare),
				AppInfo.createSmsIntent(getActivity(), contentToShare)});
		}

		getActivity().startActivity(chooserIntent);
	}

	/**
	 * This leaves hostFragment null. isLoadingPlaylist allows that, but downloadCurrentTrack's tab
	 * switch and onItemClick's playlist start need a host.
	 */
	public NowPlayingUIFragment() {}

	/**
	 * With setRetainInstance(true) this instance, hostFragment included, survives configuration
	 * changes, and only the views are rebuilt through onCreateView.
	 */
	public NowPlayingUIFragment(NowPlayingFragment hostFragment)
	{
		setRetainInstance(true);
		this.hostFragment = hostFragment;
	}
}
