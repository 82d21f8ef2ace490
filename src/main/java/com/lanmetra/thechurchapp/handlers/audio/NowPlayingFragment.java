/*
 * Shows the currently playing audio as two swipeable pages, the player UI and the downloads list,
 * over a blurred album-art background. updateContent reads the current track from the AudioPlayer
 * singleton, picks an art source or the default image, and asks ImageLoader to fill
 * backgroundBitmapList. imageLoadComplete then blurs the first bitmap on a thread pool and either
 * sets it directly or passes it to queueBackgroundFade. Player callbacks re-run updateContent
 * while the listener is registered, which lasts from onResume until onDestroyView.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageUtil;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.DotIndicator;
import com.lanmetra.widgets.dotViewPager.IndexedPagerAdapter;

import java.util.ArrayList;

/** Modal that displays currently playing audio. */
public class NowPlayingFragment extends HandlerFragment implements ViewPager.OnPageChangeListener, AudioPlayer.AudioPlayerChangedListener, ImageLoader.ImageLoadListener {

    /** Tag for debugging. */
    private static final String TAG = "NowPlayingFragment";

    /** Delay to apply when fading background images. */
    public static final long BACKGROUND_FADE_DELAY = 500;

    /** Number of tabs to display. */
    public static final int TAB_COUNT = 2;

    /** Index of Now Playing tab. */
    public static final int TAB_INDEX_UI = 0;

    /** Index of Downloads tab. */
    public static final int TAB_INDEX_DOWNLOADS = 1;

    /** Fragment that shows player UI. */
    private NowPlayingUIFragment uiFragment = null;

    /** Fragment that shows list of downloaded audio. */
    private NowPlayingDownloadsFragment downloadsFragment = null;

    /** Audio handler reference. */
    private AudioHandler audioHandler = null;

    /** List of bitmaps for download of album art to background image. */
    private ArrayList<Bitmap> backgroundBitmapList;

    /** Drawable to be displayed when background cross-fade is complete. This may be null. */
    private Drawable queuedBackgroundDrawable = null;

    /** True if currently animating background from loading ImageView to visible ImageView. */
    private boolean isFadingBackground = false;

    /** Used to determine whether or not to cross-fade the background image. On the first load the image is set directly. */
    private boolean isInitialImageLoad = true;

    /** Creates a new Now Playing view. */
    public NowPlayingFragment() {
        // With this constructor audioHandler and backgroundBitmapList stay null; updateContent and
        // imageLoadComplete check the list for null before using it.
        super();
    }

    /** Creates a new Now Playing view. */
    @SuppressLint("ValidFragment")
    public NowPlayingFragment(AudioHandler handler) {
        super(handler);
        // The handler is passed to the superclass and also kept here typed as AudioHandler, so
        // getHandler and initializeContent can read its dataState and navigateToDownloads fields.
        audioHandler = handler;
        backgroundBitmapList = new ArrayList<>();
    }

    /** Queues the background image fade in the UI thread. */
    private void queueBackgroundFade(final Drawable drawable) {
        // A new delayed fade is scheduled only when nothing is pending and no animation is
        // running; otherwise overwriting queuedBackgroundDrawable is enough, because the pending
        // call or the animation-end callback picks it up. Example: two images arriving 200 ms
        // apart schedule one fade, which shows only the second.
        boolean isNewFade = queuedBackgroundDrawable == null && !isFadingBackground;
        queuedBackgroundDrawable = drawable;
        if (isNewFade) {
            // The Handler binds to the calling thread's Looper, so the fade runs on that thread
            // after 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeBackgroundImage();
                }
            }, BACKGROUND_FADE_DELAY);
        }
    }

    /** Triggers fade for background image. */
    private void fadeBackgroundImage() {
        // While an animation runs, the end callback retries this method, so returning here loses
        // no queued drawable.
        if (isFadingBackground || queuedBackgroundDrawable == null) {
            return;
        }
        isFadingBackground = true;
        final NowPlayingFragment nowPlaying = this;
        ViewUtil.crossFadeImage((ImageView) findViewById(R.id.nowplaying_background_loading), (ImageView) findViewById(R.id.nowplaying_background),
                queuedBackgroundDrawable, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The flag is cleared before the retry so that a drawable queued during
                        // the animation starts its own fade; if none was queued, the retry returns
                        // at once.
                        nowPlaying.isFadingBackground = false;
                        nowPlaying.fadeBackgroundImage();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }, getActivity());
        // The queue is emptied only after the fade has started, so the slot is free for a drawable
        // that arrives during the animation.
        queuedBackgroundDrawable = null;
    }

    @Override
    public void imageLoadComplete(ImageView imageView, final boolean fromSource) {
        // Only the first bitmap in the list is blurred; if a later updateContent has cleared the
        // list, the callback does nothing.
        if (backgroundBitmapList != null && backgroundBitmapList.size() > 0) {
            final AsyncTask<Object, Void, Bitmap> blurTask = new AsyncTask<Object, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Object... objects) {
                    if (objects.length > 0) {
                        try {
                            Bitmap bitmap = (Bitmap) objects[0];
                            return ImageUtil.AsyncImageUtil.blurAsync(bitmap);
                        } catch (Exception ignored) {
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // The first result after onCreateView is set without a fade, and clearing the
                    // flag makes every later result cross-fade.
                    if (isInitialImageLoad) {
                        ImageView imageView = (ImageView) findViewById(R.id.nowplaying_background);
                        if (imageView != null) imageView.setImageBitmap(bitmap);
                        isInitialImageLoad = false;
                    } else {
                        BitmapDrawable drawable = new BitmapDrawable(TheChurchApp.getAppContext().getResources(), bitmap);
                        queueBackgroundFade(drawable);
                    }
                }
            };

            Bitmap bitmap = backgroundBitmapList.get(0);
            blurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }

    @Override
    public void imageDownloadFailed(ImageView imageView) {
    }

    /**
     * No separate loading state is drawn; the content is shown at once.
     */
    @Override
    public void showLoading() {
        showContent();
    }

    public AudioHandler getHandler() {
        return audioHandler;
    }

    /** Adapter used to build pages for ViewPager. */
    public class NowPlayingPagerAdapter extends FragmentStatePagerAdapter implements IndexedPagerAdapter {

        /** Fragment that creates this adapter. */
        private NowPlayingFragment hostFragment = null;

        /**
         * Constructor.
         *
         * @param fragment
         *            Now Playing fragment creating this adapter
         */
        public NowPlayingPagerAdapter(NowPlayingFragment fragment) {
            // Pages are managed by the activity's support fragment manager, not by a child
            // fragment manager.
            super(fragment.getActivity().getSupportFragmentManager());
            hostFragment = fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public int getItemCount() {
            return getCount();
        }

        @Override
        public int getItemIndex(int position) {
            return position;
        }

        @Override
        public Fragment getItem(int position) {
            // getPageFragment caches each page, so repeated requests for a position return the
            // same instance.
            return hostFragment.getPageFragment(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return hostFragment.getPageTitle(position);
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.now_playing;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.now_playing_background;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Semi-transparent black background
        setBackgroundColor(Integer.MIN_VALUE);

        // Set nav header support
        Toolbar toolbar = (Toolbar) findViewById(R.id.nowplaying_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Hide the default title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        DotIndicator indicator = (DotIndicator) findViewById(R.id.dots);
        // Registering this fragment lets onPageSelected tell the downloads page whether it is
        // active.
        pager.setAdapter(new NowPlayingPagerAdapter(this));
        pager.addOnPageChangeListener(this);

        indicator.setViewPager(pager);

        // The content container fits system windows only when the host activity draws translucent
        // system UI; other activities keep the layout's setting.
        if (getActivity() instanceof FullscreenFragmentActivity) {
            boolean mustFitSystemWindows = ((FullscreenFragmentActivity) getActivity()).usesTranslucentSystemUI();
            findViewById(R.id.contentContainer).setFitsSystemWindows(mustFitSystemWindows);
        }

        // Trigger initial load of image
        isInitialImageLoad = true;
        // The flag is reset here so that the first image after the view is recreated appears
        // without a cross-fade.
        updateContent();
        return view;
    }

    @Override
    public void initializeContent() {
        showContent();
        // navigateToDownloads on the handler opens the Downloads tab instead of the default player
        // tab.
        if (audioHandler.navigateToDownloads) {
            ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
            if (pager != null) {
                pager.setCurrentItem(TAB_INDEX_DOWNLOADS);
            }
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // Route the back key press to the UI fragment, but only if it is visible
        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        int currentTab = pager.getCurrentItem();
        // The back key is consumed only when the player tab is showing and its fragment exists;
        // otherwise false is returned.
        if (currentTab == TAB_INDEX_UI && uiFragment != null) return uiFragment.onBackKeyPressed();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener added here is removed in onDestroyView, not in onPause, so player changes
        // still reach this fragment while it is paused.
        AudioPlayer.addCastConsumer();
        AudioPlayer.addAudioPlayerChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause calls release, and each resume calls addCastConsumer again.
        AudioPlayer.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AudioPlayer.removeAudioPlayerChangedListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // downloadsFragment stays null until the pager first asks for page 1, so earlier page
        // changes are not passed on.
        if (downloadsFragment != null) {
            downloadsFragment.notifyActive(position == TAB_INDEX_DOWNLOADS);
        }
    }

    private Fragment getPageFragment(int position) {
        if (position == TAB_INDEX_UI) {
            // Pages are created lazily and kept, so a page the state adapter destroys and requests
            // again comes back as the same object.
            if (uiFragment == null) uiFragment = new NowPlayingUIFragment(this);
            return uiFragment;
        } else {
            if (downloadsFragment == null) downloadsFragment = new NowPlayingDownloadsFragment();
            return downloadsFragment;
        }
    }

    private CharSequence getPageTitle(int position) {
        int tabNameResourceId = position == TAB_INDEX_UI ? R.string.nowplaying_tab_nowplaying : R.string.nowplaying_tab_downloads;
        // The title is upper-cased in the default locale.
        return getActivity().getResources().getString(tabNameResourceId).toUpperCase();
    }

    public void setCurrentTab(int tab) {
        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        // Out-of-range tabs are ignored; for example, setCurrentTab(2) does nothing because
        // TAB_COUNT is 2.
        if (tab >= 0 && tab < TAB_COUNT) pager.setCurrentItem(tab);
    }

    /** Reloads album art in background. */
    private void updateContent() {
        AudioPlayer player = AudioPlayer.getInstance();
        AudioTrack audioTrack = player.getCurrentAudioTrack();
        String albumArtSource = audioTrack != null ? audioTrack.getAlbumArtSource() : null;

        // The default background is forced when playback has completed or the handler is in the
        // DOWNLOADING state; the source is then set to null.
        boolean forceDefaultBackground = player.isPlaybackCompleted();
        if (!forceDefaultBackground && getHandler() != null && getHandler().dataState == ActionHandler.DataState.DOWNLOADING) {
            forceDefaultBackground = true;
        }
        if (forceDefaultBackground) albumArtSource = null;

        ImageView fullBackground = (ImageView) findViewById(R.id.nowplaying_background);
        // The view's tag holds the source last requested, which lets the check below skip
        // reloading the same art.
        String previousAlbumArtSource = fullBackground != null ? (String) fullBackground.getTag() : null;

        // Only replace the image if the source url is different
        if (albumArtSource == null || !albumArtSource.equals(previousAlbumArtSource)) {
            // A null source always passes the check, so each call with no art queues the default
            // image again.
            Log.d(TAG, "Refreshing background image for url " + albumArtSource);

            // The list is cleared so that it holds only the bitmap for the new source once loading
            // finishes.
            if (backgroundBitmapList != null) backgroundBitmapList.clear();

            // Remember the source and show the default background before querying for an image
            if (fullBackground != null) fullBackground.setTag(albumArtSource);
            // After the first load, the default image is cross-faded in as a placeholder. On the
            // first load it is set directly only when the default is forced; otherwise the view
            // keeps its current image until the blurred art arrives.
            if (!isInitialImageLoad) {
                queueBackgroundFade(ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.nowplaying_default));
            } else if (forceDefaultBackground) {
                if (fullBackground != null) fullBackground.setImageResource(R.drawable.nowplaying_default);
                isInitialImageLoad = false;
            }

            // Source URL may be null, in which case the default image will be used
            if (albumArtSource != null) ImageLoader.loadIntoList(backgroundBitmapList, albumArtSource, true, this);
        }
    }

    @Override
    public void onPositionChanged(AudioTrack audioTrack, int position, int duration) {
    }

    @Override
    public void onBufferedChanged(int bufferPercentage) {
    }

    @Override
    public void onSeekComplete(AudioPlayer player) {
    }

    @Override
    public void onLocalAudioTrackDeleted(AudioTrack audioTrack, AudioPlayer audioPlayer) {
        // Update view if audio is no longer available
        if (audioPlayer.getCurrentAudioTrack() == null) updateContent();
    }

    @Override
    public void onPlaybackComplete(AudioTrack nextTrack) {
    }

    @Override
    public void onPlayerStateChanged(MediaPlayerState state) {
        // Refresh the background image when preparing or on error
        if (state == MediaPlayerState.Preparing || state == MediaPlayerState.Error) updateContent();
    }
}
