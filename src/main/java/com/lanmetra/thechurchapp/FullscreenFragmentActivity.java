package com.lanmetra.thechurchapp;

import android.support.v7.app.ActionBar;
import android.support.v7.mediarouter.R;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Base class for easy integration of a full-screen overlay for any handler displayed in {@link FragmentHostActivity},
 * or an actual fullscreen activity.
 */
public class FullscreenFragmentActivity extends FragmentHostActivity
{
    // ------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------

    /**
     * Determines whether this activity uses translucent system bars.
     *
     * @return True to use translucent system bars. False otherwise. The
     * default is false.
     */
    public boolean usesTranslucentSystemUI()
    {
        // Subclasses override this to return true; the base class uses opaque system bars.
        return false;
    }

    private void showStatusBar(boolean show)
    {
        if (show)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // FORCE_NOT_FULLSCREEN is set when FULLSCREEN is cleared, and the reverse below, so
            // the two flags are never set together.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    /**
     * Tell the activity to fit the window to the content again. This is
     * usually only necessary when transitioning from full screen to not.
     */
    public void fitSystemWindows()
    {
        final View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // Only the layout flags set by layoutFullscreen are removed; other visibility bits are
        // kept.
        uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Remove the top margin of the action bar container.
        View container = findViewById(R.id.action_bar_container);
        if (container != null)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            if (params != null)
            {
                params.topMargin = 0;
                container.setLayoutParams(params);
            }
        }
    }

    public boolean isActionBarShowing()
    {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Tell the activity we'll be drawing within the system's bounding rects.
     * This is usually used with full screen activities or media playback.
     */
    public void layoutFullscreen()
    {
        final View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // New flags are combined with the existing ones with OR, so nothing already set is
        // cleared.
        decorView.setSystemUiVisibility(uiOptions | decorView.getSystemUiVisibility());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Explicitly show or hide the action bar.
     */
    public void showActionBar(boolean show)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            if (show)
                actionBar.show();
            else
                actionBar.hide();
        }
    }

    public void showSystemUI(boolean show)
    {
        showStatusBar(show);
        final View decorView = getWindow().getDecorView();

        int uiOptions = decorView.getSystemUiVisibility();

        // Only the hide-navigation bit changes; the status bar is handled separately through
        // window flags.
        if (show)
            decorView.setSystemUiVisibility(uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        else
            decorView.setSystemUiVisibility(uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
