/*
 * Root view for video playback, stacking a frame with the video surface, an error view with a
 * try-again button and the controls overlay. It listens to VideoPlayer and serves as its playback
 * callback. On each state change it shows the error view or the surface during local playback.
 * Reported sizes and layout changes resize the surface to fit the view. requestPlayback hands the
 * surface holder to the player, and attachPlayer/detachPlayer register or remove both this view
 * and its controls as listeners.
 */
package com.lanmetra.thechurchapp.handlers.video;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.CastMode;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.ViewUtil;

public class VideoLayout extends RelativeLayout implements VideoPlayer.PlayerStateCallback, VideoPlayer.VideoPlayerListener
{
	private VideoControlsView controlsView = null;
	private ViewGroup videoFrame = null;
	private ViewGroup surfaceContainer = null;
	private SurfaceView surfaceView = null;
	private LinearLayout errorContainer = null;
	private MediaPlayerState playbackState;
	private CastMode playbackTarget;

	private void refreshState()
	{
		// While casting, both the error view and the surface are hidden; locally, exactly one of
		// them is shown.
		setErrorVisible(playbackTarget == CastMode.Local && playbackState == MediaPlayerState.Error);
		setSurfaceVisible(playbackTarget == CastMode.Local && playbackState != MediaPlayerState.Error);
	}

	@Override
	public void onBufferUpdate(int percent) {}

	@Override
	public void onPositionChanged(int corePosition, int duration) {}

	@Override
	public void onPlayerUpdated(VideoPlayer player) {}

	@Override
	public void onStateChanged(VideoPlayer player, MediaPlayerState state)
	{
		playbackTarget = player.getPlaybackLocation();
		playbackState = state;

		refreshState();
	}

	@Override
	public void onSizeChanged(int width, int height)
	{
		// Sets the surface to the reported video size, then scales it to fit this view.
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		// Only when both dimensions are unknown is a 16:9 size at screen width used; for a
		// 1080-pixel-wide screen 1080 × 0.5625 = 607.5, truncated to 607.
		if (layoutParams.width <= 0 && layoutParams.height <= 0)
		{
			// no size known yet: use the screen width at 16:9
			layoutParams.width = DeviceUtil.getRealMetrics().widthPixels;
			layoutParams.height = (int) (layoutParams.width * 0.5625f);
		}

		// Scaling waits until this view has a measured size; FIT keeps the aspect ratio within the
		// view's bounds, and the holder's fixed size follows the scaled values.
		if (getWidth() > 0 && getHeight() > 0)
		{
			layoutParams = ViewUtil.scaleLayoutParams(layoutParams, getWidth(), getHeight(), ViewUtil.ScaleMode.FIT);
			surfaceView.getHolder().setFixedSize(layoutParams.width, layoutParams.height);
		}
	}

	public void attachPlayer(VideoPlayer player)
	{
		// The controls are registered with the player through this view, so they receive updates
		// only while the layout is attached.
		player.addListener(this);
		player.addListener(controlsView);
		player.setPlayerCallback(this);
	}

	public void detachPlayer(VideoPlayer player)
	{
		player.removeListener(this);
		player.removeListener(controlsView);
		player.setPlayerCallback(null);
	}

	@Override
	public void requestPlayback(VideoPlayer player)
	{
		SurfaceHolder holder = surfaceView.getHolder();
		// Removing before adding keeps the player registered once even when playback is requested
		// repeatedly.
		holder.removeCallback(player);
		holder.addCallback(player);
		if (videoFrame != null)
		{
			// Re-adding the frame at index 0 puts it first in child order, so it draws beneath the
			// error view and controls.
			this.removeView(videoFrame);
			this.addView(videoFrame, 0);
		}
	}

	public VideoLayout(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	/**
	 * Inflation must come first; the player state is cached before refreshState so the initial
	 * visibility matches the player.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		ViewUtil.inflateLayout(R.layout.video, this, context);
		playbackTarget = VideoPlayer.getInstance().getPlaybackLocation();
		playbackState = VideoPlayer.getInstance().getState();

		videoFrame = (ViewGroup) this.findViewById(R.id.video_frame);
		surfaceContainer = (ViewGroup) videoFrame.findViewById(R.id.video_surface_container);
		surfaceView = (SurfaceView) videoFrame.findViewById(R.id.video_surface);
		errorContainer = (LinearLayout) findViewById(R.id.error_try_again);
		controlsView = (VideoControlsView) this.findViewById(R.id.video_controls_view);

		Button tryAgainButton = (Button) errorContainer.findViewById(R.id.try_again_button);

		if (tryAgainButton != null)
		{
			tryAgainButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The player is reset and restarted, and the error view is hidden at once
					// rather than waiting for the next state change.
					VideoPlayer.getInstance().reset();
					VideoPlayer.getInstance().resumeOrNotify();
					setErrorVisible(false);
				}
			});
		}

		refreshState();
	}

	private void setErrorVisible(boolean visible)
	{
		ViewUtil.setViewVisible(errorContainer, visible);
	}

	private void setSurfaceVisible(boolean visible)
	{
		ViewUtil.setViewVisible(surfaceContainer, visible);
	}

	public VideoControlsView getControlsView()
	{
		return controlsView;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Only when the bounds changed and no preparation is in progress is the size re-derived
		// from the surface's current frame.
		if (changed &&
			playbackState != MediaPlayerState.Preparing &&
			playbackState != MediaPlayerState.Prepared)
		{
			final SurfaceHolder holder = surfaceView.getHolder();
			Rect frame = holder.getSurfaceFrame();
			onSizeChanged(frame.width(), frame.height());
		}
	}
}
