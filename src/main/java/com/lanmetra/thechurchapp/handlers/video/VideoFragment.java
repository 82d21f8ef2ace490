/*
 * Fragment that hosts a VideoLayout for one VideoHandler and ties the shared VideoPlayer singleton
 * to its lifecycle. Resume and tab activation go through initializeContent or
 * updatePlayback(true), which connect the player to the handler and view and resume playback.
 * Pause and tab deactivation pause local playback, release casting, detach the view and release
 * the player when the activity finishes. It also fills the share menu from the handler's sharing
 * data.
 */
package com.lanmetra.thechurchapp.handlers.video;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.CastMode;
import com.lanmetra.widgets.TCAShareActionProvider;

public class VideoFragment extends HandlerFragment implements TCAShareActionProvider.OnPreparedSubMenuListener
{
  private VideoHandler handler = null;
  private VideoLayout videoView = null;

  public VideoFragment()
  {
    super();
  }

  @SuppressLint("ValidFragment")
  public VideoFragment(VideoHandler handler)
  {
    super(handler);
    this.handler = handler;
  }

  private void updatePlayback(final boolean active)
  {
    if (active)
    {
      // The handler and cast listener are set before the view attaches, and resumeOrNotify comes
      // last so the freshly attached listeners receive the state it produces.
      VideoPlayer.getInstance().setVideoHandler(this.handler);
      VideoPlayer.getInstance().initCastListener();
      if (this.videoView != null)
      {
        videoView.attachPlayer(VideoPlayer.getInstance());
      }
      VideoPlayer.getInstance().resumeOrNotify();
    }
    else
    {
      // Only local playback is paused; a cast session keeps playing on the receiver.
      if (VideoPlayer.getInstance().getPlaybackLocation() == CastMode.Local && VideoPlayer.getInstance().isPlaying())
      {
        // During a configuration change such as rotation, play-when-ready is set before pausing;
        // the controls' shouldShowControls then does not force the overlay for this pause.
        if (getActivity().isChangingConfigurations())
        {
          VideoPlayer.getInstance().setPlayWhenReady(true);
        }
        VideoPlayer.getInstance().pause(CastMode.Local, false);
      }

      VideoPlayer.releaseCast();
      if (this.videoView != null)
      {
        videoView.detachPlayer(VideoPlayer.getInstance());
      }
      // The singleton is released only when the activity is finishing; across a configuration
      // change it survives for the recreated fragment.
      if (getActivity().isFinishing())
      {
        VideoPlayer.releaseInstance();
      }
    }

  }

  @Override
  public void onPrepared()
  {
    if (videoView != null)
    {
      // Cancels the controls' pending auto-hide.
      videoView.getControlsView().restartFadeTimer(false);
    }
  }


  @Override
  public int getSupportedOrientations()
  {
    return 4;
  }

  @Override
  public void initializeContent()
  {
    boolean attach = true;
    updatePlayback(attach);

    // The title and options menu are set only inside VideoActivity.
    if (getActivity() instanceof VideoActivity)
    {
      this.setTitle(handler.getTitle());
      refreshOptionsMenu();
    }
    
    // In a fullscreen host the layout goes fullscreen, and the chrome is told to fit system
    // windows so it clears the system bars.
    if (getActivity() instanceof FullscreenFragmentActivity)
    {
      ((FullscreenFragmentActivity) getActivity()).layoutFullscreen();
      if (videoView != null)
      {
        videoView.getControlsView().setChromeInsets(true);
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    TCAShareActionProvider.setup(getActivity(), menu, handler.getSharingData(), this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    videoView = new VideoLayout(getActivity());
    return videoView;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Cleared so later updatePlayback calls skip attaching or detaching a view that no longer
    // exists.
    videoView = null;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    updatePlayback(false);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Every resume re-runs initializeContent, so playback is reattached each time the fragment
    // returns to the foreground.
    initializeContent();
  }

  @Override
  public void onTabActive(boolean tabActive)
  {
    super.onTabActive(tabActive);
    updatePlayback(tabActive);
  }
}
