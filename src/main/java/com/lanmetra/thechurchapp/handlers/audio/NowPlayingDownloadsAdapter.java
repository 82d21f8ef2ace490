package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Grid adapter for the downloaded audio tracks that also tracks a multi-selection; selection
 * indexes follow AudioLibrary.getAudioTracks(), not the adapter position.
 */
public class NowPlayingDownloadsAdapter extends GridAdapter<AudioTrack> implements View.OnLongClickListener, View.OnTouchListener {
    private static final String TAG = "NowPlayingDownloadsAdapter";

    private static final String DOWNLOAD_MB_REMAINING_FORMAT = "%.1f/%.1f MB";
    private static final String DOWNLOAD_TIME_REMAINING_FORMAT = "%s remaining";

    /**
     * Binary megabytes: 1,572,864 bytes shows as 1.5.
     */
    private static final float BYTES_IN_MB = 1024f * 1024f;
    private static final String SELECTED_ITEMS_FORMAT = "%d Selected";

    private ActionMode editMode = null;
    /**
     * While true, notifyDataSetChanged does nothing, so a refresh cannot rebind or resize the
     * selection array in the middle of a touch.
     */
    private boolean isProcessingTouch = false;
    /**
     * One flag per track in AudioLibrary's list; its length is rebuilt in notifyDataSetChanged
     * when the item count changes.
     */
    private boolean[] selectedItems;

    public NowPlayingDownloadsAdapter(Context context, AbsListView listContainer, View.OnClickListener clickListener, int resourceId, List<AudioTrack> items) {
        super(context, listContainer, clickListener, resourceId, items);

        // this array shadows the current AudioTracklist in AudioLibrary and indicates which items are user-selected
        selectedItems = new boolean[items.size()];
    }

    /**
     * Listener for the background album art view: it hides the loader when the image arrives and
     * shows it again when the download fails.
     */
    private ImageLoader.ImageLoadListener getAlbumArtBgLoadDelegate() {
        return new ImageLoader.ImageLoadListener() {

            @Override
            public void imageLoadComplete(ImageView imageView, boolean cached) {
                if (imageView != null) {
                    // album art loaded; remove the loader graphic
                    LogoLoader.setLoaderVisibility((View) imageView.getParent(), View.GONE);
                    imageView.setBackgroundResource(0);
                }
            }

            @Override
            public void imageDownloadFailed(ImageView imageView) {

                if (imageView != null)
                {

                // TODO Add a "failed download" image to the grid item to use in this case
                LogoLoader.setLoaderVisibility((View) imageView.getParent(), View.VISIBLE);
                imageView.setBackgroundResource(R.color.logo_loader_background);

                imageView.setImageBitmap(null);
                imageView.setTag(null);

                }
            }
        };
    }

    /**
     * Listener for the foreground album art view; on failure the view is hidden so the background
     * view, with its loader, shows through.
     */
    private ImageLoader.ImageLoadListener getAlbumArtLoadDelegate() {
        return new ImageLoader.ImageLoadListener() {

            @Override
            public void imageLoadComplete(ImageView imageView, boolean cached) {
                // nothing to do here when the album art is loaded - the background image is what will display the loader view when the download is interrupted
            }

            @Override
            public void imageDownloadFailed(ImageView imageView) {

                if (imageView != null)
                {
                    // TODO Add a "failed download" image to the grid item to use in this case
                    imageView.setImageBitmap(null);
                    imageView.setTag(null);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    /**
     * When fromCachePreferred is false the view is only cleared and no load is started, so a
     * downloading item shows the background view alone.
     */
    private void loadAlbumArtView(int viewResId, View itemView, String imageUriBg, ImageLoader.ImageLoadListener delegate, boolean fromCachePreferred) {
        // launch albumart backgroundload for the current downloading item
        ImageView albumArtImg = (ImageView) itemView.findViewById(viewResId);
        if (albumArtImg != null) {
            // for downloading items, the album art view will be tagged with the imageUri
            // for any non-downloading items, always clear the tag and apply the data from the track
            boolean imageMatches = fromCachePreferred && (imageUriBg == null || ImageLoader.isViewTagged(albumArtImg, imageUriBg));
            if (!imageMatches) {
                // set the image to null initially
                // when downloading items are reused, they'll remain at the previous initialized position
                // until the background load is complete
                albumArtImg.setImageBitmap(null);
                albumArtImg.setTag(null);

                // make the image visible
                albumArtImg.setVisibility(View.VISIBLE);

                if (fromCachePreferred) {
                    ImageLoader.displayWithViewListener(albumArtImg, imageUriBg, true, true, delegate);
                }
            } else if (imageUriBg == null && delegate != null) {
                // if we didn't find a background URL to use, just call the delegate
                delegate.imageDownloadFailed(albumArtImg);
            }
        }
    }

    /**
     * Both album art views get the same URI; only the background view always loads, and the
     * foreground view loads only once the download is complete.
     */
    private void updateAlbumArt(View itemView, AudioTrack track, boolean currentItemDownloading) {
        // size the loader to the item
        LogoLoader.setLoaderSize(itemView, super.getItemWidth(), super.getItemWidth());

        // If the URL is null or not cached, the album art source is used in its place.
        String imageUriBg = NetUtil.toStringOr(track.getAlbumArtUrl(), null);

        // fall back to the album art source when the URL isn't cached
        if (!ImageLoader.isCached(imageUriBg)) {
            imageUriBg = track.getAlbumArtSource();
        }

        loadAlbumArtView(R.id.item_albumart_background, itemView, imageUriBg, getAlbumArtBgLoadDelegate(), true);
        loadAlbumArtView(R.id.item_albumart, itemView, imageUriBg, getAlbumArtLoadDelegate(), !currentItemDownloading);

        ViewUtil.setViewVisible(itemView.findViewById(R.id.item_newitem_indicator), track.isNew());
    }

    private void updatePlayState(View itemView, AudioTrack track)
    {
         boolean show = track != null && track.matches(AudioPlayer.getInstance().getCurrentAudioTrack());
        itemView.findViewById(R.id.item_playing_indicator).setVisibility(show
                                                               ? View.VISIBLE
                                                               : View.GONE);
    }

    /**
     * The listen progress works in milliseconds: duration is in seconds and is multiplied by 1000,
     * so a 90-second track gives a max of 90000.
     */
    private void updateProgressBars(View itemView, AudioTrack track, boolean currentItemDownloading) {
        ProgressBar listenProgress = ((ProgressBar) itemView.findViewById(R.id.item_listen_progress));
        ProgressBar loadedProgress = ((ProgressBar) itemView.findViewById(R.id.item_loaded_progress));

        // update visibility
        ViewUtil.setViewVisible(listenProgress, track.lastPlayedPosition > 0);
        ViewUtil.setViewVisible(loadedProgress, currentItemDownloading);

        // update progress
        listenProgress.setMax(Math.max((int)track.duration * 1000, 0));
        listenProgress.setProgress(Math.max(track.lastPlayedPosition, 0));
        // Byte counts are cast to int, which holds file sizes up to about 2 GB.
        loadedProgress.setMax((int)track.downloadTotalBytes);
        loadedProgress.setProgress((int)track.downloadBytesComplete);
    }

    private void updateSelectedState(View itemView, AudioTrack track)
    {
        final View overlay = itemView.findViewById(R.id.grid_item_overlay);

        // The selection is looked up by the track's index in the library; a track not found there
        // is shown as unselected.
        final int currentPos = AudioLibrary.getAudioTracks().indexOf(track);
        final boolean checked = (currentPos >= 0 && currentPos < selectedItems.length ? selectedItems[currentPos] : false);

        if (overlay != null) {
            overlay.setBackgroundResource(checked ? R.color.now_playing_downloads_item_background_selected : 0);
        }
    }

    private void updateText(View itemView, AudioTrack track, boolean currentItemDownloading) {
        String titleStr = track.title;
        String subtitleStr = null;
        String durationStr = null;
        int titleColorResId = R.color.now_playing_downloads_item_title;

        ViewUtil.setTextById(itemView, R.id.item_title, titleStr, false);

        if (currentItemDownloading) {
            // update the title
             titleColorResId = R.color.now_playing_downloads_item_alt;

            // update the subtitle - the amount downloaded so far
            subtitleStr = (track.downloadTotalBytes > 0 ? String.format(DOWNLOAD_MB_REMAINING_FORMAT, track.downloadBytesComplete / BYTES_IN_MB, track.downloadTotalBytes / BYTES_IN_MB) : null);

            // update the duration - the estimated time remaining
            int completedMs = 0;
            // A positive remaining time wins over the failed state; the failure text shows only
            // when no time estimate exists.
            if (track.downloadTimeRemaining > 0) {
                completedMs = (int) track.downloadTimeRemaining;
                durationStr = String.format(DOWNLOAD_TIME_REMAINING_FORMAT, TextUtil.formatTime(completedMs, true));
            } else if (track.downloadState == AudioTrack.DownloadState.DOWNLOAD_FAILED) {
                //show download failed message
                durationStr = getContext().getResources().getString(R.string.download_failed);
            }

            // update the subtitle and duration labels
            ViewUtil.setTextById(itemView, R.id.item_subtitle, subtitleStr, true);
            ViewUtil.setTextById(itemView, R.id.item_duration, durationStr, true);
        } else {
            // get the track time in milliseconds
            int dlPercentage = (int) track.duration * 1000;

            // update the subtitle
            subtitleStr = track.getSubtitle();
            ViewUtil.setTextById(itemView, R.id.item_subtitle, subtitleStr, true);

            // update the duration
            ViewUtil.setTextById(itemView, R.id.item_duration, (track.duration > 0 ? TextUtil.formatTime(dlPercentage, true) : null), true);
        }

        TextView titleTv = (TextView)itemView.findViewById(R.id.item_title);
        titleTv.setTextColor(ContextCompat.getColor(TheChurchApp.getAppContext(), titleColorResId));
    }

    public int countSelectedItems()
    {
        int count = 0;

        for (boolean selectedItem : selectedItems) {
            if (selectedItem) {
                count++;
            }
        }

        return count;
    }

    /**
     * Marks each selected track DELETED and then purges the library in one pass; the selection
     * indexes must still match the library list, so the purge has to come after the loop.
     */
    public void deleteSelectedItems()
    {
        AudioTrack deletedTrack = null;

         int deletedCount = 0;
        String confirmMessage = null;

        List<AudioTrack> allTracks = AudioLibrary.getAudioTracks();
        for (int i = 0; i < allTracks.size() && i < selectedItems.length; i++) {
            // force a download state change for the item
            if (selectedItems[i]) {
                 deletedTrack = allTracks.get(i);
                 deletedTrack.downloadState = AudioTrack.DownloadState.DELETED;

                 deletedCount++;
            }
        }

        // purge from the library
        AudioLibrary.purgeDeletedTracks();

        // determine what, if any message to display
        Resources res = getContext().getResources();
        // With exactly one deletion, deletedTrack is the only selected track, so its title names
        // it in the message.
        if (deletedCount == 1){
            confirmMessage = String.format( res.getString(R.string.nowplaying_downloads_delete_one), deletedTrack.title );
        }
        else if (deletedCount > 1) {
            confirmMessage = String.format( res.getString(R.string.nowplaying_downloads_delete_multiple), deletedCount );
        }

        // display toast for user
        if (confirmMessage != null)
        {
            Toast.makeText(getContext(), confirmMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the field before finish() so that onDestroyActionMode, which calls back into here,
     * skips this block and the toolbar is not faded twice.
     */
    public void endEditMode()
    {
        if (editMode != null) {
            // clean up
            ActionMode tmpActionMode = editMode;
            editMode = null;
            tmpActionMode.finish();

            ViewUtil.fadeVisibility((Toolbar) ((AppCompatActivity) getContext()).findViewById(R.id.nowplaying_toolbar), true /*show*/,
                                    getContext());
        }

        // end touch processing mode
        isProcessingTouch = false;

        if (countSelectedItems() > 0) {
            // reset array and refresh items
            Arrays.fill(selectedItems, false);
            notifyDataSetChanged();
        }
    }

    @Override
    protected float getGridContentRatio() {
        return AppInfo.getContentRatio(R.id.nowplaying_downloads_content_ratio);
    }

    @Override
    protected int getItemHeight() {
        return getItemWidth() + getDimension(R.dimen.nowplaying_downloads_item_fixed_height);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.now_playing_downloads_item;
    }

    /**
     * This widens the cell only; the album art keeps super.getItemWidth(), so the margin on each
     * side stays free of art.
     */
    @Override
    protected int getItemWidth() {
        // the extra margin for the download grid prevents the overlay selected item color from extending to the edges
        return super.getItemWidth() + (getDimension(R.dimen.nowplaying_downloads_item_content_margin) * 2);
    }

    @Override
    protected int getItemWidthMax() {
        return getDimension(R.dimen.nowplaying_downloads_item_width_max);
    }

    @Override
    protected View inflateItemView(int position)
    {
        View itemView = super.inflateItemView(position);

        // the albumart views use fixed dimensions
        setViewParams(itemView, R.id.item_albumart, super.getItemWidth(), super.getItemWidth());
        setViewParams(itemView, R.id.item_albumart_background, super.getItemWidth(), super.getItemWidth());

        return itemView;
    }


    public boolean isEditMode()
    {
        return (editMode != null);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // only process changes if no touch is in progress
        if (!isProcessingTouch) {
            // if the reference array length is different, get a new one
            if (selectedItems.length != getItemCount()) {
                selectedItems = new boolean[getItemCount()];

                endEditMode();
            }

            super.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(View view)
    {
        toggleSelection(view);
        // Returning true consumes the long press so no normal click follows it.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isProcessingTouch = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isProcessingTouch = false;
        }

        // Returns false so click and long-click handling still go ahead; this listener only
        // watches for touch start and end.
        return false;
    }

    @Override
    protected void setupReusableView(int position, View itemView, AudioTrack item) {
        View overlay = itemView.findViewById(R.id.grid_item_overlay);
        overlay.setVisibility(item==null ? View.INVISIBLE : View.VISIBLE);

        itemView.setTag(item);

        if (item != null) {
            // Any state other than DOWNLOAD_COMPLETE, including failed or queued, is shown as
            // downloading.
            boolean currentItemDownloading = (item.downloadState != AudioTrack.DownloadState.DOWNLOAD_COMPLETE);

            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);

            // call helpers to modify subviews
            updateAlbumArt(itemView, item, currentItemDownloading);
            updateProgressBars(itemView, item, currentItemDownloading);
            updateText(itemView, item, currentItemDownloading);
            updateSelectedState(itemView, item);
            updatePlayState(itemView, item);
        } else {
            // Empty cells get no listeners, so a reused view cannot act on a stale track.
            itemView.setOnLongClickListener(null);
            itemView.setOnTouchListener(null);
        }
    }

    public void toggleSelection(final View view)
    {
        if (view != null) {
            if (view.getTag() != null) {
                final AudioTrack tag = (AudioTrack) view.getTag();

                final int currentPos = AudioLibrary.getAudioTracks().indexOf(tag);
                // The bounds check guards against the library list having grown before the array
                // was resized.
                if (currentPos >= 0 && currentPos < selectedItems.length) {
                    selectedItems[currentPos] = !selectedItems[currentPos];

                    // update the selection rectangle overlay
                    updateSelectedState(view, tag);

                    if (countSelectedItems() > 0) {
                        // if we are not yet in edit mode, begin now
                        if ((editMode == null) && (getContext() instanceof FullscreenFragmentActivity)) {
                            editMode = ((FullscreenFragmentActivity) getContext()).startSupportActionMode(new DownloadsActionModeCallback(this));

                            ViewUtil.fadeVisibility((Toolbar) ((AppCompatActivity) getContext()).findViewById(R.id.nowplaying_toolbar), false /*show*/,
                                                    getContext());
                        } else if (editMode != null) {
                            // Refreshes the title count and share visibility through
                            // onPrepareActionMode.
                            editMode.invalidate();
                        }
                    } else {
                        // nothing selected!  end edit mode
                        endEditMode();
                    }
                }
            }
        }
    }

    private class DownloadsActionModeCallback implements android.support.v7.view.ActionMode.Callback {
        private NowPlayingDownloadsAdapter host;

        public DownloadsActionModeCallback(NowPlayingDownloadsAdapter actionHost) {
            host = actionHost;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            boolean handled = false;

            switch (item.getItemId()) {
                case R.id.menuitem_delete:
                    host.deleteSelectedItems();
                    handled = true;
                    break;
            }

            return handled;
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }

        /**
         * Runs when the user closes the action mode as well as after finish(), and clears the
         * selection either way.
         */
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            host.endEditMode();
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // The share menu item; it is shown only when exactly one selected track has saved
            // sharing data with content.
            final MenuItem shareItem = menu.findItem(R.id.menuitem_share);
            final int numSelected = host.countSelectedItems();

            // check if share data for this item exists and add to the menu
            boolean showShare = (numSelected == 1);
            if (numSelected == 1)
            {
                // find the single item that is selected
                showShare = false;
                // Reads the outer adapter's array, which holds the same selection as host's.
                for (int i = 0; i < selectedItems.length; ++i)
                {
                    if (selectedItems[i])
                    {
                        // check for shareable content using the item's sharing data key
                        String sharingKey = AudioLibrary.getSharingDataKey(AudioLibrary.getAudioTracks().get(i));
                        SharingData data = AudioLibrary.getSavedSharingData(sharingKey);
                        showShare = (data != null && data.hasContent());
                        if (showShare)
                        {
                            // set up the action provider with the sharing data
                            TCAShareActionProvider.setupMenuItem(getContext(), shareItem, data, null);
                        }
                    }
                }
            }

            // set the title of the action mode and button visibility as appropriate
            shareItem.setVisible(showShare);
            mode.setTitle(String.format(SELECTED_ITEMS_FORMAT, numSelected));

            return true;
        }
    }
}
