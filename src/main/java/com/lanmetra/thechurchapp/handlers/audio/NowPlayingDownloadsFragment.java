/*
 * Shows the library's audio tracks in a grid through a NowPlayingDownloadsAdapter built over
 * AudioLibrary's track list, and refreshes it from library and player callbacks. The library
 * listener is registered in onCreateView and the player listener in onResume, and both are removed
 * in onDestroyView. A tap either toggles the item's selection while the adapter is in edit mode or
 * plays the tapped track with its saved sharing data. Every refresh goes through the adapter's
 * notifyDataSetChanged, which does nothing while a touch is in progress.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableGridFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class NowPlayingDownloadsFragment
extends TableGridFragment
        implements AudioLibrary.AudioLibraryListener, AudioPlayer.AudioPlayerChangedListener {

    public static final String TAG = "NowPlayingDownloadsFragment";

	private NowPlayingDownloadsAdapter adapter;
	
	public NowPlayingDownloadsFragment() {
		super();
	}

    @SuppressLint("ValidFragment")
    public NowPlayingDownloadsFragment(NavigationHandler navHandler) {
		super(navHandler);
	}

    @Override
    protected void ensureHeaderViews()
    {
        // there is always one, non-selectable header view
        if (getListView().getHeaderViewsCount() <= 0) {
            // A blank view acts as the header, and the false flag keeps it from being selected or
            // clicked; the count check stops a second header being added when the content is set
            // up again.
            View headerView = new View(getActivity());

            getListView().addHeaderView(headerView, null, false /*isSelectable*/);
        }
    }

	@Override
	public int getBackgroundResourceId() {
		return R.color.transparent;
	}

    @Override
    public int getLayoutResourceId() {
    	return R.layout.now_playing_downloads_grid;
    }	

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.grid_item_container;
    }

    @Override
    public void initializeContent()
    {
        // ensure header views
        ensureHeaderViews();

        // set up the adapter
        setupTableRowAdapter();
        // The header is added before setupTableRowAdapter calls setListAdapter, which older
        // ListView versions require.
        showContent();
    }

    public void notifyActive(boolean isActive)
    {
        if (!isActive) {
            // Leaving the page finishes the action mode, shows the toolbar again and clears all
            // selections.
            adapter.endEditMode();
        }
    }

    @Override
    public void onBufferedChanged(int percent)
    {
    }

    @Override
    public void onClick(View view)
    {
        // In edit mode a tap changes the selection instead of starting playback.
        if (adapter.isEditMode())
        {
            adapter.toggleSelection(view);
        }
        else if (canClickItem(view))
        {
            // The adapter tags each item view with its AudioTrack and empty grid cells with null,
            // so a null tag means there is no track to play.
            AudioTrack tag = (AudioTrack)view.getTag();
            if (tag != null)
            {
                AudioPlayer.getInstance().play(tag, AudioLibrary.getSavedSharingData(AudioLibrary.getSharingDataKey(tag)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
        View view = super.onCreateView(inflater, group, state);

        // update content once the view is created
        initializeContent();

        AudioLibrary.addListener(this);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        AudioLibrary.removeListener(this);
        AudioPlayer.removeAudioPlayerChangedListener(this);

        super.onDestroyView();
    }

    /**
     * The empty-state background fades in only when the library has zero tracks; if the track
     * count changed, the adapter refresh also resizes its selection array and ends edit mode.
     */
    @Override
    public void onLibraryChanged()
    {
        // set the background's visibility
        ViewUtil.fadeVisibility(findViewById(R.id.downloads_background), AudioLibrary.getAudioTracks().size() == 0, getActivity());

        // refresh
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocalAudioTrackDeleted(AudioTrack localAudioTrack, AudioPlayer audioPlayer) {

    }

    @Override
    public void onPlaybackComplete(AudioTrack audioTrack)
    {
        // when playback finishes, we need to update the 'play progresss' marker
        adapter.notifyDataSetChanged();
    }

   @Override
    public void onPlayerStateChanged(MediaPlayerState newState)
    {
        // Only the Prepared state triggers a refresh, which moves the playing indicator to the
        // newly current track.
        if (newState == MediaPlayerState.Prepared) {
            // update the playing indicator when the MediaPlayer changes
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPositionChanged(AudioTrack item, int position, int duration)
    {
        // Only downloaded items need this refresh of the progress marker.
        if (item != null && item.isDownloadComplete()) {
            // when the current item is playing, we need to refresh the progress of the 'loaded' marker
            // this only needs to be done for items marked as downloaded
            adapter.notifyDataSetChanged();
        }
    }

    @Override
   public void onResume()
    {
        super.onResume();

        AudioPlayer.addAudioPlayerChangedListener(this);
   }

   @Override
    public void onSeekComplete(AudioPlayer audioPlayer)
    {
    }

    @Override
    public void onTrackUpdated(AudioTrack audioTrack)
    {
        // This guards against a call that arrives before setupTableRowAdapter has created the
        // adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setupTableRowAdapter() {
        List<AudioTrack> tracks = AudioLibrary.getAudioTracks();
        Log.d(TAG, "Setting up adapter with " + tracks.size() + "tracks");

        // The fragment passes itself as the click listener so that grid taps reach onClick, and
        // the adapter sizes its selection array to the current track count.
        adapter = new NowPlayingDownloadsAdapter(getActivity(), getListView(), this, getRowLayoutResourceId(), tracks);
        setListAdapter(adapter);

        // set the background visibility
        ViewUtil.setViewVisible(findViewById(R.id.downloads_background), AudioLibrary.getAudioTracks().size() == 0);
    }
}
