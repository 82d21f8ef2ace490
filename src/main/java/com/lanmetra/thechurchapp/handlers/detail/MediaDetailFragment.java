/*
 * Shows the detail screen for one media item supplied by a MediaDetailHandler: poster artwork
 * sized to the screen, text fields, an optional video play overlay, a sharing view and grids of
 * navigation buttons with an optional listen/download control. initializeContent runs the setup
 * steps in a fixed order, building an AudioTrack first so that later steps can look its library
 * copy up in AudioLibrary. The fragment listens to AudioLibrary between onCreateView and
 * onDestroyView, and it refreshes the download icon on resume, on tab activation and on library or
 * track events. Starting a download copies the artwork into a full-screen transparent dialog,
 * animates it toward the now-playing button, and dismisses the dialog when the animation ends.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.audio.AudioHandler;
import com.lanmetra.thechurchapp.handlers.audio.AudioLibrary;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.audio.AudioTrack;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingView;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.net.Downloader;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.net.URL;
import java.util.List;

/**
 * Lint is suppressed because of the handler-taking constructor; an instance the platform
 * re-creates through the no-argument constructor has a null mediaDetailHandler, which
 * onCreateOptionsMenu checks for.
 */
@SuppressLint("ValidFragment")
public class MediaDetailFragment extends HandlerFragment implements AudioLibrary.AudioLibraryListener
{
	/**
	 * Supplies every piece of content shown and every action taken; most methods dereference it
	 * without a null check.
	 */
	private MediaDetailHandler mediaDetailHandler = null;
	/**
	 * Built once in setupVideo and reused, so a later initializeContent call keeps the same
	 * handler.
	 */
	private VideoHandler videoHandler = null;
	/**
	 * Kept in a field so the animation end listener can dismiss the transition dialog it did not
	 * create.
	 */
	private Dialog dialog = null;
	/**
	 * Locally built description of the item's audio; it serves as the key for AudioLibrary lookups
	 * and for matching track updates.
	 */
	private AudioTrack audioTrack = null;

	public MediaDetailFragment()
	{
		mediaDetailHandler = null;
		videoHandler = null;		
		dialog = null;
		audioTrack = null;
	}

	/**
	 * The handler is passed to the superclass as well as kept here.
	 */
	public MediaDetailFragment(MediaDetailHandler mediaDetailHandler)
	{
		super(mediaDetailHandler);

		this.mediaDetailHandler = mediaDetailHandler;
	}
	
	@Override
	public int getLayoutResourceId()
	{
		return R.layout.detail;
	}
	
	@Override
	public int getBackgroundResourceId()
	{
		return R.color.detail_background_color;
	}
	
    @Override
    public void initializeContent()
    {
    	// Phones are locked to the supported orientations; tablets keep whatever orientation they
    	// have.
    	if (!DeviceUtil.isTablet())
    	{
    		getActivity().setRequestedOrientation(getSupportedOrientations());
    	}
		
    	// Must come before setupButtons, whose refreshDownloadIcon call looks this track up in
    	// AudioLibrary.
    	audioTrack = createAudioTrack();
    	    	    	
    	// Runs before loadArtwork, which reads the poster container's width and height to choose
    	// the image size.
    	adjustPosterSize();    	
    	loadArtwork();
		setupVideo();
		bindTextFields();
		updateDividerVisibility();		
		setupSharing();
		setupButtons();
		
		setTitle(mediaDetailHandler.getHeaderTitle());
		// Run after setTitle so the menu is rebuilt with the current title and sharing provider.
		refreshOptionsMenu();

		showContent();
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	super.onCreateOptionsMenu(menu, inflater);

    	// With no handler, the share provider is set up with null sharing data.
    	TCAShareActionProvider.setup(getActivity(), menu, mediaDetailHandler != null ? mediaDetailHandler.sharingData : null, null);    	
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		setBackgroundResource(getBackgroundResourceId());
		
		// Paired with removeListener in onDestroyView, so the icon-updating callbacks stop with
		// the view.
		AudioLibrary.addListener(this);

		return root;
	}
	
	@Override
	public void onDestroyView()
	{
		AudioLibrary.removeListener(this);
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Download state can change while the fragment is paused, so the icon is re-read from the
		// library.
		refreshDownloadIcon();
	}

	@Override
	public void onTabActive(boolean active)
	{
		super.onTabActive(active);
		
		if (active)
		{
			refreshDownloadIcon();
		}
	}
	
	@Override
	public void onLibraryChanged()
	{
		// audioTrack is still null until initializeContent has run.
		if (audioTrack != null)
		{
			// The library's copy is used because it carries the current download state.
			updateDownloadIcon(AudioLibrary.getAudioTrack(audioTrack));
		}
	}

	@Override
	public void onTrackUpdated(AudioTrack track)
	{
		// Updates for other tracks are ignored.
		if (track.matches(audioTrack))
		{
			updateDownloadIcon(track);
		}
	}
	
	public void setVideoOverlayVisible(boolean visible)
	{
		// A hidden overlay is set to INVISIBLE rather than GONE.
		ViewUtil.applyVisibility(findViewById(R.id.video_play_button_overlay), visible, View.INVISIBLE, false);
	}
	
	private void adjustPosterSize()
	{
		ViewGroup posterContainer = (ViewGroup) findViewById(R.id.detail_poster_container);
		if (posterContainer != null)
		{
			boolean portrait = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			
			// Resize poster to a 16:9 frame based on the screen width
			ViewGroup.LayoutParams layoutParams = posterContainer.getLayoutParams();
			float ratio = AppInfo.getFloat(R.id.detail_poster_width_ratio);
			// Example: a 1080 px wide display with a ratio of 1.0 gives a width of 1080 and a
			// height of (int) 607.5 = 607.
			layoutParams.width = (int) (DeviceUtil.getDisplayMetrics().widthPixels * ratio);
			layoutParams.height = (int) ((float) layoutParams.width * 0.5625f);	// 16:9 poster image = (poster width)x(9/16 * poster width)
			posterContainer.setLayoutParams(layoutParams);		
			
			ViewGroup actionBarSpacer = (ViewGroup) findViewById(R.id.action_bar_spacer);
			if (actionBarSpacer != null)
			{				
				if (Build.VERSION.SDK_INT < 17 && !DeviceUtil.isLargeScreen() && portrait)
				{
					// Use placeholder space in action bar so poster can span full screen width
					ViewGroup posterParent = (ViewGroup) posterContainer.getParent();
					// A view can have only one parent, so it is detached before being added to the
					// spacer; addView would throw IllegalStateException otherwise.
					posterParent.removeView(posterContainer);
					actionBarSpacer.addView(posterContainer);
				}				
				
				if (!(getActivity() instanceof FullscreenFragmentActivity))
				{
					// Remove the spacer's margins
					LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams) actionBarSpacer.getLayoutParams();
					spacerParams.setMargins(0, 0, 0, 0);
					actionBarSpacer.setLayoutParams(spacerParams);
				}
			}						
		}
	}
    
	/**
	 * Requests artwork sized to the poster container computed by adjustPosterSize, or a square of
	 * the default image size when there is no container; a null URL leaves the artwork view unset.
	 */
	private void loadArtwork()
	{
		ViewGroup posterContainer = (ViewGroup) findViewById(R.id.detail_poster_container);
		int width;
		int height;
		if (posterContainer != null)
		{
			ViewGroup.LayoutParams lp = posterContainer.getLayoutParams();
			width = lp.width;
			height = lp.height;
		}
		else
		{
			height = width = DeviceUtil.getDefaultImageSize();
		}

		// The logo loader gets the same dimensions as the artwork.
		LogoLoader.setupLogoLoader(contentRootView, width, height);
		ImageView artworkView = (ImageView) findViewById(R.id.detail_artwork);
		if (artworkView != null)
		{
			URL url = mediaDetailHandler.getImageUrl(false, width);
			if (url != null)
			{
				ImageLoader.display(artworkView, url.toString(), true);
			}
		}
	}

	private void setupVideo()
	{
		if (mediaDetailHandler.hasVideo())
		{
			// Created only on the first call; the builder takes the video URL plus cast, title,
			// sharing and SAP data from the handler.
			if (videoHandler == null)
			{
				videoHandler = new VideoHandler.Builder(mediaDetailHandler.getVideoUrl())
						.setCastTitle(mediaDetailHandler.title)
						.setCastSubtitle(mediaDetailHandler.getCastSubtitle())
						.setCastImages(mediaDetailHandler.castImages)
						.setTitle(mediaDetailHandler.getHeaderTitle())
						.setSharingData(mediaDetailHandler.sharingData)
						.setSapId(mediaDetailHandler.getVideoSapId())
						.build();
			}
			
			if (videoHandler != null)
			{
				setVideoOverlayVisible(true);
				
				ImageButton videoOverlay = (ImageButton) findViewById(R.id.video_play_button_overlay);
				if (videoOverlay != null)
				{
					videoOverlay.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Tapping the overlay hands playback to the video handler.
							videoHandler.navigate(getActivity());
						}
					});
				}				
			}
		}
	}
	
	private void bindTextFields()
	{
		View root = getView();
		ViewUtil.setTextById(root, R.id.detail_title, mediaDetailHandler.title, true);
		ViewUtil.setTextById(root, R.id.detail_subtitle, mediaDetailHandler.subtitle, true);
		// Extra subtitles fill three fixed slots, indexes 0 to 2.
		ViewUtil.setTextById(root, R.id.detail_alt1, mediaDetailHandler.getExtraSubtitle(0), true);
		ViewUtil.setTextById(root, R.id.detail_alt2, mediaDetailHandler.getExtraSubtitle(1), true);
		ViewUtil.setTextById(root, R.id.detail_alt3, mediaDetailHandler.getExtraSubtitle(2), true);		
		// The description is rendered as markdown rather than plain text.
		ViewUtil.setMarkdownText(root, R.id.detail_description, mediaDetailHandler.description, false);
	}
	
	/**
	 * Show the divider (and hide the button container) when sharing is not visible, a description exists,
	 * there is no audio and there are no pre buttons.
	 * 
	 * On a tablet in portrait orientation this also requires that there are no post buttons.
	 */
	private void updateDividerVisibility()
	{
		View divider = findViewById(R.id.detail_divider);
		ViewGroup buttonContainer = (ViewGroup) findViewById(R.id.button_container);
    	if (divider != null && buttonContainer != null)
    	{
    		// Same condition under which setupSharing shows the sharing view.
    		boolean sharingVisible = (mediaDetailHandler.sharing != null && !mediaDetailHandler.hasActionSheetData());
    		// Example: a phone with a description, no sharing, no audio and no pre buttons hides
    		// the button container and shows the divider; a portrait tablet with post buttons
    		// leaves both views as the layout defines them.
    		if (!sharingVisible && mediaDetailHandler.description != null && !mediaDetailHandler.hasAudio() && !mediaDetailHandler.hasButtons(0))
    		{
    			if (DeviceUtil.isTablet() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    			{
    				if (!mediaDetailHandler.hasButtons(1))
    				{
    					// No buttons are visible in the portrait container
    					buttonContainer.setVisibility(View.GONE);
    					divider.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				buttonContainer.setVisibility(View.GONE);
    				divider.setVisibility(View.VISIBLE);
    			}
    		}
    	}
	}
	
    private void setupSharing()
    {
    	SharingView sharing = (SharingView) getView().findViewById(R.id.detail_sharing);
    	if (sharing != null)
    	{    	
    		// The sharing view is hidden whenever action sheet data exists or the handler has no
    		// sharing.
    		if (!mediaDetailHandler.hasActionSheetData() && mediaDetailHandler.sharing != null)
    		{
				sharing.setSharing(mediaDetailHandler.sharing);
				sharing.setStyle(0);
				sharing.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			sharing.setVisibility(View.GONE);
    		}
    	}
    }
    
    private void setupButtons()
    {
		// Null when the item has no audio; otherwise it becomes the first cell of the pre-button
		// grid.
		ViewGroup listenButton = createButtonGroup(mediaDetailHandler.hasAudio(), mediaDetailHandler.isDownloadable());
		GridLayout preButtons = (GridLayout) getView().findViewById(R.id.detail_pre_buttons);		
		GridLayout postButtons = (GridLayout) getView().findViewById(R.id.detail_post_buttons);	
		int buttonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.button_height);
		int topMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.button_top_margin);
		addButtons(preButtons, mediaDetailHandler.getButtons(0), buttonHeight, topMargin, listenButton);
		// The post grid never gets the listen control.
		addButtons(postButtons, mediaDetailHandler.getButtons(1), buttonHeight, topMargin, null);
		
		// Called after the buttons are added, because the download icon exists only inside the
		// inflated listen-with-download layout.
		refreshDownloadIcon();
    }
    
    /**
     * Inflates the listen control with no parent. The download variant routes its cap to
     * onDownloadClicked, and both variants route their main area to playAudio.
     */
    private ViewGroup createButtonGroup(boolean hasAudio, boolean isDownloadable)
    {
    	ViewGroup audioAction = null;
    	if (hasAudio)
    	{
	    	if (isDownloadable)
	    	{
	    		audioAction = (ViewGroup) ViewUtil.inflateLayout(R.layout.button_listen_with_download, null, getActivity());
	    		audioAction.findViewById(R.id.detail_play_audio_button_action_cap).setOnClickListener(new View.OnClickListener()
	    		{
					@Override
					public void onClick(View view)
					{
						onDownloadClicked();
					}
	    		});
	    	}
	    	else
	    	{
	    		audioAction = (ViewGroup) ViewUtil.inflateLayout(R.layout.button_listen_no_download, null, getActivity());
	    	}
	    	
	    	audioAction.findViewById(R.id.detail_play_audio_button_action_main).setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View view)
				{
					playAudio();
				}
	    	});
    	}
    	
    	return audioAction;
    }
    
	@SuppressLint("NewApi")
	private void addButtons(GridLayout buttons, List<NavigationItem> items, int buttonHeight, int topMargin, ViewGroup audioAction)
	{
		// A grid that already has children is left alone, so running initializeContent again does
		// not duplicate buttons; a missing grid is skipped.
		if (buttons != null && buttons.getChildCount() == 0) // If there are no child views yet
		{
			// -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so in a grid that does not have two
			// columns each button fills the width.
			int buttonWidth = calculateButtonWidth(buttons);
			
			if (audioAction != null)
			{
				addButtonToGrid(audioAction, buttons, buttonWidth, buttonHeight, topMargin);
			}
			
			if (items != null)
			{		
				for (final NavigationItem item : items)
				{
					// Items that ask to be hidden get no button.
					if (!item.hideItem())
					{
						Button button = (Button) ViewUtil.inflateLayout(R.layout.button, null, getActivity()); 
						button.setText(item.getName());
						button.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{				
								// Each button navigates through its item's handler, and that call
								// may show an error instead.
								NavigationHandler.navigateOrShowError(item.getNavigationHandler(), getActivity());
							}
						});
					
						addButtonToGrid(button, buttons, buttonWidth, buttonHeight, topMargin);
					}					
				}
			}
		}
	}

	/**
	 * Splits a share of the display width between two columns minus the column spacing. Example:
	 * 1080 px × ratio 0.9 = 972, and with a converted spacing of 24 px the result is (972 − 24) /
	 * 2 = 474. Any grid without exactly two columns gets -1.
	 */
	private int calculateButtonWidth(GridLayout buttons)
	{
		int buttonWidth = -1;
		if (buttons != null && buttons.getColumnCount() == 2)
		{
			int deviceWidth = DeviceUtil.getDisplayMetrics().widthPixels;
			int columnSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.button_column_spacing);
			
			float gridWidthRatio = AppInfo.getFloat(R.id.detail_button_grid_width_ratio);
			float gridWidth = gridWidthRatio * deviceWidth;
			buttonWidth = (int) ((gridWidth - ViewUtil.dpToPx(columnSpacing)) / 2.0f);
			
			Log.d("MediaDetailFragment", "2 column grid --> gridWidth(px)=" + gridWidth + " buttonWidth (px)=" + buttonWidth);
		}
		
		return buttonWidth;
	}
	
	/**
	 * Wraps the view in a full-size RelativeLayout inside a transparent dialog without window
	 * animations. The show listener starts the animation only once the dialog is on screen, and
	 * the field is replaced on each call.
	 */
	private void showAnimatedDialog(View view, int top, int left, int imageHeight)
	{
		RelativeLayout root = new RelativeLayout(getActivity());
		root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(view);
		
		dialog = new Dialog(getActivity(), R.style.TransparentTheme_NoWindowAnimation);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.addContentView(root, root.getLayoutParams());

		DialogInterface.OnShowListener showListener = createShowListener(view, top, left, imageHeight);
		dialog.setOnShowListener(showListener);
		dialog.show();
	}
	
	private void addButtonToGrid(View button, GridLayout buttons, int buttonWidth, int buttonHeight, int topMargin)
	{
		// Must be added first: the button was inflated with no parent, and it gets
		// GridLayout.LayoutParams, which the cast below needs, only when added.
		buttons.addView(button);

		GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) button.getLayoutParams();
		// The child count includes this button, so the 1st, 3rd and later odd buttons go left and
		// the even ones go right.
		int column = (buttons.getChildCount() % 2 == 1 ? Gravity.LEFT : Gravity.RIGHT);
		layoutParams.setGravity(column);
		layoutParams.width = buttonWidth;
		layoutParams.height = buttonHeight;
		layoutParams.topMargin = topMargin;

		button.setLayoutParams(layoutParams);
	}
	
	/**
	 * Both pending and in-progress show the downloading icon, COMPLETE shows the downloaded icon,
	 * and any other state, ONLINE_FILE included, shows the plain download icon. Nothing happens if
	 * the listen control has no download icon.
	 */
	private void updateDownloadIcon(AudioTrack track)
	{
		int icon;
		switch (track.downloadState)
		{
		case DOWNLOAD_COMPLETE:
			icon = R.drawable.icon_button_downloaded_mediadetail;
			break;
		case DOWNLOAD_PENDING:
		case DOWNLOAD_IN_PROGRESS:
			icon = R.drawable.icon_button_downloading_mediadetail;
			break;
		default:
			icon = R.drawable.icon_button_download;
			break;
		}
		
		ImageView downloadIcon = (ImageView) findViewById(R.id.detail_play_audio_icon_download);
		if (downloadIcon != null)
		{			
			downloadIcon.setBackgroundResource(icon);
		}
	}
	
	private DialogInterface.OnShowListener createShowListener(final View view, final int top, final int left, final int imageHeight)
	{
		return new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// true makes the three animations share the one accelerate-decelerate
				// interpolator.
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
				
				View nowPlaying = getActivity().findViewById(R.id.nowPlayingButton);
				float yDelta = 0.0f;
				float xDelta = 0.0f;
				int numPixels = 0;
				
				int[] location = { 0, 0 };
				if (nowPlaying != null)
				{
					// Without a now-playing button the location stays (0, 0), so the image heads
					// toward the window's top-left corner.
					nowPlaying.getLocationInWindow(location);
				}
				
				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(600); // 0.6 seconds

				// Scale the image to the exact dimensions of the now playing
				// button to make the transition smooth
				numPixels = ViewUtil.dpToPx(30.0); // 30dp inset
				// Example: a 150 px button, a 90 px inset and a 607 px image give (150 − 90) / 607
				// ≈ 0.099; with no button the image scales to 0.
				float scaleFactor = nowPlaying == null ? 0.0f : (((float) (nowPlaying.getHeight() - numPixels)) / ((float) imageHeight));
				// The pivot is the image's top-left corner, so the translation below moves that
				// corner.
				Animation scaleOut = new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				scaleOut.setDuration(400); // 0.4 seconds

				// Offset from the image's position to the now playing button, plus half the inset
				yDelta = (numPixels / 2) + (location[1] - top);
				xDelta = location[0] - left + (numPixels / 2);

				// Move the top left of the image towards the now playing button
				Animation translateOut = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
						TranslateAnimation.ABSOLUTE, xDelta, 
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
						TranslateAnimation.ABSOLUTE, yDelta);
				translateOut.setDuration(500); // 0.5 seconds

				// Fade (600 ms), scale (400 ms) and move (500 ms) start together, and the set ends
				// with the longest, the fade.
				animationSet.addAnimation(fadeOut);
				animationSet.addAnimation(scaleOut);
				animationSet.addAnimation(translateOut);

				animationSet.setAnimationListener(createAnimationEndListener());

				view.setAnimation(animationSet);
			}
		};
	}
	
	/**
	 * Copies the artwork's drawable into a new ImageView placed at the poster's window position,
	 * with the top inset removed from its top margin, then animates it in a dialog. Only positive
	 * container sizes are copied, so MATCH_PARENT or WRAP_CONTENT values keep the artwork's own
	 * size.
	 */
	private void startArtworkTransition()
	{
		ImageView transitionImage = new ImageView(getActivity());
		ImageView artwork = (ImageView) getView().findViewById(R.id.detail_artwork);
		transitionImage.setImageDrawable(artwork.getDrawable());
		transitionImage.setLayoutParams(new RelativeLayout.LayoutParams(artwork.getLayoutParams()));

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) transitionImage.getLayoutParams();
		ViewGroup posterContainer = (ViewGroup) getView().findViewById(R.id.detail_poster_container);
		ViewGroup.LayoutParams params = posterContainer.getLayoutParams();
		
		int[] loc = new int[2];
		posterContainer.getLocationInWindow(loc);
		layoutParams.leftMargin = loc[0];
		layoutParams.topMargin = loc[1] - DeviceUtil.getTopInset(posterContainer);
		
		if (params.width > 0 || params.height > 0)
		{
			if (params.width > 0)
			{
				layoutParams.width = params.width;
			}
			if (params.height > 0)
			{
				layoutParams.height = params.height;
			}
			transitionImage.setLayoutParams(layoutParams);
		}

		// The top passed is the raw window y, without the inset, and the image height is the
		// container's layout height.
		showAnimatedDialog(transitionImage, loc[1], layoutParams.leftMargin, params.height);
	}

    private Animation.AnimationListener createAnimationEndListener()
    {
    	return new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (dialog != null)
				{
					// Removes the transition overlay once the animation has finished.
					dialog.dismiss();
				}
			}
		};
    }
    
    private void playAudio()
    {
		if (isPlayerAvailable())
		{			
			// Plays the locally built track, not the library copy, and then brings up the player
			// screen.
			getAudioPlayer().play(audioTrack, mediaDetailHandler.sharingData);
			getAudioPlayer().show(getActivity());
		}
		else
		{
			AppInfo.showMessage(getActivity(), getString(R.string.error_player_not_ready));
		}    	
    }
    
    private void onDownloadClicked()
    {
		// The library copy is consulted because it holds the real download state.
		AudioTrack libraryTrack = AudioLibrary.getAudioTrack(audioTrack);
		
		if (!Downloader.isStorageAvailable())
		{
			libraryTrack.showToastUnableToDownload();
		}
		else
		{
			switch (libraryTrack.downloadState)
			{
				// A track that is already downloaded or downloading opens the downloads screen
				// instead of starting another download.
				case DOWNLOAD_COMPLETE:
				case DOWNLOAD_IN_PROGRESS:
				case DOWNLOAD_PENDING:
				{
					AudioHandler audioHandler = AudioHandler.createHandlerForLoadedAudio();
					audioHandler.navigateToDownloads = true;
					audioHandler.navigate(getActivity());
				}
				break;
				// Only an online file starts a download and the artwork transition; any other
				// state does nothing.
				case ONLINE_FILE:
				{
					AudioLibrary.downloadTrack(libraryTrack, mediaDetailHandler.sharingData);			
					startArtworkTransition();
				}
				break;
			}
		}    	
    }
    
    private void refreshDownloadIcon()
    {
    	View downloadIcon = findViewById(R.id.detail_play_audio_icon_download);
    	// The library is consulted only when the download variant of the listen control was
    	// inflated.
    	if (downloadIcon != null)
    	{
    		AudioTrack audioTrick = AudioLibrary.getAudioTrack(audioTrack);
    		updateDownloadIcon(audioTrick);
    	}
    }
	
	/**
	 * Protected so that subclasses can build the track differently. The duration is truncated to
	 * whole seconds, for example 95500 ms gives 95, and album art is requested at the default
	 * image size.
	 */
	protected AudioTrack createAudioTrack()
	{
		AudioTrack track = new AudioTrack();
		track.title = mediaDetailHandler.title;
		track.artist = mediaDetailHandler.subtitle;
		track.alternativeRows = mediaDetailHandler.alternativeRows;
		track.date = mediaDetailHandler.date;
		track.setAudioUrl(mediaDetailHandler.getAudioUrl());
		track.duration = mediaDetailHandler.getDurationMsec() / 1000;
		track.downloadable = mediaDetailHandler.isDownloadable();
		track.albumArtUrl = mediaDetailHandler.getImageUrl(true, DeviceUtil.getDefaultImageSize());
		track.sapId = mediaDetailHandler.getAudioSapId();
		
		// An UNKNOWN state becomes ONLINE_FILE, so a first download click on this track starts a
		// download.
		if (track.downloadState == AudioTrack.DownloadState.UNKNOWN)
		{
			track.downloadState = AudioTrack.DownloadState.ONLINE_FILE;
		}
		
		return track;
	}
	
	private AudioPlayer getAudioPlayer()
	{
		return AudioPlayer.getInstance();
	}

	/**
	 * The player is available exactly when the AudioPlayer singleton exists.
	 */
	private boolean isPlayerAvailable()
	{
		return getAudioPlayer() != null;
	}
}
