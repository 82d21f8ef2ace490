/*
 * Overlay drawn over the video that shows a play/pause button or loading spinner, a seek bar with
 * current and end times, and cast device info, and that hides itself while local playback runs. It
 * listens to VideoPlayer: each state change caches the playback target and state, may force the
 * controls visible, restarts the fade timer and calls updateViews to redraw. A weakly held Handler
 * posts delayed messages that fade the controls after 3 seconds and re-hide the system UI after 1
 * second, but only while playback is started locally. Taps toggle the controls during local
 * playback, and dragging the seek bar maps its 0–1000 range onto the duration and seeks when the
 * drag ends.
 */
package com.lanmetra.thechurchapp.handlers.video;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.CastMode;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cast.CastUtil;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

@SuppressWarnings("unused")
public class VideoControlsView extends RelativeLayout implements View.OnTouchListener, VideoPlayer.VideoPlayerListener
{
	private static String logTag = VideoControlsView.class.getSimpleName();
	/**
	 * Message codes for messageHandler; scheduleMessage removes any pending message with the same
	 * code before posting a new one.
	 */
	private static final int MSG_FADE_CONTROLS = 1;
	private static final int MSG_HIDE_SYSTEM_UI = 2;
	private ViewGroup contentContainer = null;
	private ViewGroup controlContainer = null;
	private View playContainer = null;
	private ImageButton playPauseButton = null;
	/**
	 * Read from the application context when the field is initialised; updateViews sizes the play
	 * container with controlSizeCast while cast info is showing and with controlSize otherwise.
	 */
	private int controlSize = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.video_control_size);
	private int controlSizeCast = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.video_control_size_cast);
	private View castInfoContainer = null;
	private ViewGroup chromeContainer = null;
	private ProgressBar seekBar = null;
	private Drawable scrubberThumb = null;
	private TextView endTimeView = null;
	private TextView currentTimeView = null;
	private StringBuilder timeBuilder = null;
	private Formatter timeFormatter = null;
	/**
	 * True while the user drags the seek bar; buffer and position callbacks are ignored meanwhile
	 * so the thumb does not jump back under the finger.
	 */
	private boolean scrubbing = false;
	private boolean hasDuration = true;
	/**
	 * Stays at -1 until a duration is known; any value of zero or below makes updateProgress
	 * disable the seek bar and hide its thumb.
	 */
	private int duration = -1;
	private Handler messageHandler = new ControlsHandler(this);
	private Animation fadeOut = null;
	/**
	 * Static, so it is shared by every instance; the listener XORs it with each new visibility to
	 * find which system UI flags changed.
	 */
	private static int lastSystemUiVisibility;

	private MediaPlayerState playbackState;
	private CastMode playbackTarget;

	private boolean controlsVisible = true;

	private boolean isLoading()
	{
		// In these states updateViews shows the spinner instead of the play/pause button.
		return playbackState == MediaPlayerState.Prepared || playbackState == MediaPlayerState.Preparing || playbackState == MediaPlayerState.Seeking;
	}

	private boolean isOverlayVisible()
	{
		// The Error state counts as overlay, so the system UI and action bar stay shown even when
		// the controls have faded.
		return controlsVisible || playbackState == MediaPlayerState.Error;
	}

	private boolean isLocalPlaying()
	{
		return playbackTarget == CastMode.Local && playbackState == MediaPlayerState.Started;
	}

	/**
	 * Setting the flag before the fade means the animation's end listener reapplies false and
	 * leaves the container invisible; the pending fade message is cancelled first so it cannot
	 * fire during this fade.
	 */
	public void hideControls()
	{
		controlsVisible = false;
		restartFadeTimer(false);
		contentContainer.startAnimation(fadeOut);
	}

	@Override
	public void onBufferUpdate(int percent)
	{
		if (!scrubbing)
		{
			// The bar's max is 1000 while the percent is 0–100, so it is scaled by 10; 45%
			// buffered becomes 450.
			seekBar.setSecondaryProgress(percent * 10);
		}
	}

	@Override
	public void onPositionChanged(int corePosition, int duration)
	{
		// A seek or drag is underway, so reported positions are stale; keeping the old duration
		// and progress stops the thumb from snapping back.
		if (playbackState != MediaPlayerState.Seeking && !scrubbing)
		{
			this.duration = duration;
			updateProgress(corePosition);
		}
	}

	@Override
	public void onPlayerUpdated(VideoPlayer player)
	{
		updateProgress(player.getPosition());
	}

	@Override
	public void onStateChanged(VideoPlayer player, MediaPlayerState state)
	{
		// The target and state are cached before shouldShowControls and updateViews run, because
		// both read the cached fields rather than the player.
		playbackTarget = player.getPlaybackLocation();
		playbackState = state;
		if (shouldShowControls())
		{
			setControlsVisible(true);
		}
		if (controlsVisible)
		{
			restartFadeTimer(true);
		}
		updateViews();
	}

	@Override
	public void onSizeChanged(int width, int height)
	{
	}

	/**
	 * Always clears the pending message of this kind; a new one is posted only when show is true
	 * and playback is started locally, so paused, loading or cast playback leaves the controls and
	 * system UI as they are.
	 */
	private void scheduleMessage(int msg, int delay, boolean show)
	{
		messageHandler.removeMessages(msg);
		if (show && playbackState == MediaPlayerState.Started && playbackTarget == CastMode.Local)
		{
			Message doneMsg = messageHandler.obtainMessage(msg);
			messageHandler.sendMessageDelayed(doneMsg, delay);
		}
	}

	private void scheduleHideSystemUi(boolean show)
	{
		scheduleMessage(MSG_HIDE_SYSTEM_UI, 1000, show);
	}

	private boolean shouldShowControls()
	{
		// && binds tighter than ||, so a pause counts only when the player will not resume on its
		// own; dragging, casting, completion and the loading states force the controls as well.
		return scrubbing || playbackTarget == CastMode.Cast || playbackState == MediaPlayerState.Paused && !VideoPlayer.getInstance().isPlayWhenReady() || playbackState == MediaPlayerState.PlaybackCompleted || playbackState == MediaPlayerState.Prepared || playbackState == MediaPlayerState.Preparing || playbackState == MediaPlayerState.Seeking;
	}

	private void updateViews()
	{
		// The device name is written even while casting is off; only the visibility below depends
		// on the mode.
		ViewUtil.setTextById(castInfoContainer, R.id.cast_info_title, CastUtil.getDeviceName(), false);
		ViewUtil.setViewVisible(castInfoContainer, playbackTarget == CastMode.Cast);

		setBackgroundResource(playbackTarget == CastMode.Cast ? R.color.cast_overlay : 0);
		ViewUtil.setViewVisible(this.findViewById(R.id.chrome_gradient), playbackTarget == CastMode.Local);

		// Sizing follows the cast panel's actual visibility, which the previous lines just set
		// from the playback target.
		int size = castInfoContainer.getVisibility() != View.GONE ? controlSizeCast : controlSize;
		// Resizing only on a width change avoids a layout pass on every state update.
		if (playContainer.getWidth() != size)
		{
			ViewGroup.LayoutParams lp = playContainer.getLayoutParams();
			lp.height = size;
			lp.width = size;
			playContainer.setLayoutParams(lp);
		}

		// Play controls are hidden in the Error state.
		ViewUtil.setViewVisible(controlContainer, playbackState != MediaPlayerState.Error);

		ViewUtil.setViewVisible(chromeContainer, isPlaybackActive());
		boolean isLoading = isLoading();
		ViewUtil.setViewVisible(playPauseButton, !isLoading);
		ViewUtil.setViewVisible(playContainer.findViewById(R.id.spinner), isLoading);
		// States not listed here, such as the loading states, keep the last background; the button
		// is hidden then anyway.
		if (playPauseButton != null)
		{
			if (playbackState == MediaPlayerState.Started)
			{
				playPauseButton.setBackgroundResource(R.drawable.button_video_pause);
			}
			else if (playbackState == MediaPlayerState.Paused)
			{
				playPauseButton.setBackgroundResource(R.drawable.button_video_play);
			}
			else if (playbackState == MediaPlayerState.PlaybackCompleted)
			{
				playPauseButton.setBackgroundResource(R.drawable.button_video_reload);
			}
		}
	}

	public VideoControlsView(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public VideoControlsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public VideoControlsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Order matters: the layout must be inflated before any findViewById, the player state must be
	 * cached before setupVisibility calls shouldShowControls, and the time views must be found
	 * before setupSeekBar calls updateProgress.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		ViewUtil.inflateLayout(R.layout.video_controls_view, this, context);
		playbackTarget = VideoPlayer.getInstance().getPlaybackLocation();
		playbackState = VideoPlayer.getInstance().getState();

		setOnTouchListener(this);

		contentContainer = (ViewGroup) this.findViewById(R.id.content_container);
		controlContainer = (ViewGroup) this.findViewById(R.id.control_container);
		playContainer = controlContainer.findViewById(R.id.play_container);
		castInfoContainer = controlContainer.findViewById(R.id.cast_info_container);

		chromeContainer = (ViewGroup) this.findViewById(R.id.chrome_container);
		currentTimeView = (TextView) chromeContainer.findViewById(R.id.current_time);
		endTimeView = (TextView) chromeContainer.findViewById(R.id.end_time);

		duration = VideoPlayer.getInstance().getDuration();
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
		setupPlayButton();
		setupSeekBar();

		setupVisibility();

		updateViews();
	}

	private void setupPlayButton()
	{
		playPauseButton = (ImageButton) this.findViewById(R.id.play_pause_button);
		if (playPauseButton != null)
		{
			playPauseButton.requestFocus();
			playPauseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Toggles on the player's own isPlaying rather than on the cached state.
					if (VideoPlayer.getInstance().isPlaying())
					{
						VideoPlayer.getInstance().pausePlayback();
					}
					else
					{
						VideoPlayer.getInstance().play();
					}
				}
			});
		}
	}

	private void updateProgress(int corePosition)
	{
		if (seekBar != null)
		{
			// Without a positive duration the thumb becomes a transparent drawable and the bar is
			// disabled, so it cannot be dragged.
			hasDuration = duration > 0;
			Drawable drawable = hasDuration ? scrubberThumb : new ColorDrawable(0);
			((SeekBar) seekBar).setThumb(drawable);
			seekBar.setEnabled(hasDuration);
		}
		if (!scrubbing)
		{
			if (seekBar != null && duration > 0)
			{
				// the seek bar runs from 0 to 1000
				final long pos = 1000L * corePosition / duration;
				seekBar.setProgress((int) pos);
			}

			if (endTimeView != null && hasDuration)
			{
				endTimeView.setText(TextUtil.formatTime(duration, true));
			}

			if (currentTimeView != null)
			{
				currentTimeView.setText(TextUtil.formatTime(corePosition, true));
			}
		}
	}

	/**
	 * Besides fading in or out, this also drives the system UI and action bar through
	 * refreshVisibility.
	 */
	private void setControlsVisible(boolean visible)
	{
		controlsVisible = visible;
		refreshControls();
		refreshVisibility();
	}

	private void setSystemUiShown(boolean visible)
	{
		// Nothing happens outside a FullscreenFragmentActivity. Each hide posts another hide one
		// second later, so the system UI keeps being re-hidden every second while local playback
		// is started.
		if (this.getContext() instanceof FullscreenFragmentActivity)
		{
			((FullscreenFragmentActivity) this.getContext()).showSystemUI(visible);
			if (!visible)
			{
				scheduleHideSystemUi(true);
			}
		}
	}

	private void setActionBarShown(boolean visible)
	{
		if (this.getContext() instanceof FullscreenFragmentActivity)
		{
			((FullscreenFragmentActivity) this.getContext()).showActionBar(visible);
		}
	}

	private void refreshControls()
	{
		// Any pending fade is cancelled first; hidden controls use INVISIBLE, so the layout keeps
		// their space.
		restartFadeTimer(false);
		ViewUtil.applyVisibility(contentContainer, controlsVisible, View.INVISIBLE, false);
		if (controlsVisible)
		{
			restartFadeTimer(true);
		}
	}

	private void refreshVisibility()
	{
		// Cancels a pending hide so it cannot undo showing the system UI. When the overlay is
		// hidden, the system UI goes away one second later rather than at once.
		scheduleHideSystemUi(false);
		final boolean shouldShowOverlay = isOverlayVisible();
		if (shouldShowOverlay)
		{
			setSystemUiShown(true);
		}
		else
		{
			scheduleHideSystemUi(true);
		}

		setActionBarShown(shouldShowOverlay);
	}

	private void setupSeekBar()
	{
		seekBar = (ProgressBar) this.findViewById(R.id.mediacontroller_seekbar);
		// The change listener and thumb are set up only when the view really is a SeekBar.
		if (seekBar != null && seekBar instanceof SeekBar)
		{
			seekBar.setMax(1000);
			((SeekBar) seekBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				private long pendingPosition = 0;

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
				{
					if (fromuser)
					{
						// Computed in long to avoid overflow; with duration 120000, progress 500
						// gives 60000. The player is not touched until the drag ends.
						pendingPosition = (long) duration * progress / 1000L;
						if (currentTimeView != null)
						{
							currentTimeView.setText(TextUtil.formatTime((int) pendingPosition, true));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					scrubbing = true;
					// Starting from the current position means a touch without movement seeks to
					// where playback already is.
					pendingPosition = VideoPlayer.getInstance().getPosition();
					setControlsVisible(true);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// The seek happens once, on release; clearing scrubbing afterwards lets
					// position updates drive the bar again.
					VideoPlayer.getInstance().seekTo((int) pendingPosition);
					scrubbing = false;
				}
			});
			scrubberThumb = ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.scrubber_control_selector_holo);
			// The thumb is loaded first because updateProgress applies it when a duration exists.
			updateProgress(VideoPlayer.getInstance().getPosition());
		}
	}

	private boolean isPlaybackActive()
	{
		// The chrome with seek bar and times is shown only in these states.
		return playbackState == MediaPlayerState.Started || playbackState == MediaPlayerState.Paused || playbackState == MediaPlayerState.Seeking;
	}

	private void setupVisibility()
	{
		// Fields such as playbackState must already be cached by init before this runs.
		controlsVisible = shouldShowControls();

		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(750);
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Reapplies whatever controlsVisible holds when the fade ends; after hideControls
				// this makes the container invisible and schedules the system UI hide.
				setControlsVisible(controlsVisible);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
		setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// show the controls again when the navigation bar comes back
				int diff = lastSystemUiVisibility ^ visibility;
				lastSystemUiVisibility = visibility;
				// Reacts only when the hide-navigation flag changed and is now clear, meaning the
				// user brought the navigation bar back; other flag changes are ignored.
				if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
				{
					setControlsVisible(true);
				}
			}
		});

		// The initial system UI and action bar follow the overlay state computed from the player's
		// state at construction.
		refreshControls();
		boolean overlayVisible = isOverlayVisible();
		setSystemUiShown(overlayVisible);
		setActionBarShown(overlayVisible);
	}

	/**
	 * Passing false only cancels the running fade and pending fade message; true also posts a new
	 * fade 3 seconds out, subject to scheduleMessage's local-started check.
	 */
	public void restartFadeTimer(boolean restart)
	{
		contentContainer.clearAnimation();
		if (fadeOut != null)
		{
			fadeOut.cancel();
			fadeOut.reset();
		}
		scheduleMessage(MSG_FADE_CONTROLS, 3000, restart);
	}

	public void setChromeInsets(boolean withInset)
	{
		if (chromeContainer != null)
		{
			chromeContainer.setFitsSystemWindows(withInset);
			if (!withInset)
			{
				// Turning off fitsSystemWindows does not remove padding it already applied, so the
				// padding is cleared by hand.
				chromeContainer.setPadding(0, 0, 0, 0);
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		// Only ACTION_DOWN during local playback is consumed; every other touch returns false so
		// it passes through.
		boolean processed = motionEvent.getAction() == MotionEvent.ACTION_DOWN && isLocalPlaying();
		if (processed)
		{
			if (controlsVisible)
			{
				// A tap hides the controls with a quick 250 ms fade, unlike the 750 ms fade used
				// by the timer.
				fadeOut.setDuration(250L);
				hideControls();
			}
			else
			{
				setControlsVisible(true);
			}
		}
		return processed;
	}

	/**
	 * Static and holding only a weak reference, so delayed messages do not keep a discarded view
	 * alive; messages that arrive after it is collected are dropped.
	 */
	private static class ControlsHandler extends Handler
	{
		private final WeakReference<VideoControlsView> viewRef;

		ControlsHandler(VideoControlsView view)
		{
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			final VideoControlsView view = viewRef.get();
			if (view != null)
			{
				switch (msg.what)
				{
				case MSG_FADE_CONTROLS:
					// Restores the 750 ms fade length, since a tap may have left it at 250 ms.
					view.fadeOut.setDuration(750L);
					view.hideControls();
					break;
				case MSG_HIDE_SYSTEM_UI:
					view.setSystemUiShown(false);
					break;
				default:
					break;
				}
			}
		}
	}
}
