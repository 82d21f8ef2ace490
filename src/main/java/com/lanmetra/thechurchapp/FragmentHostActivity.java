package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.lanmetra.thechurchapp.api.ActionBarTitleListener;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ActionBarStyler;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.widgets.FadingTextView;

/**
 * Base activity that hosts a single content fragment, either provided directly or
 * built from a {@link NavigationHandler}.
 */
public class FragmentHostActivity extends AppCompatActivity implements ActionBarTitleListener
{
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    public static final String TAG = "FragmentHostActivity";

    /**
     * The tag used to identify and reference the fragment managed by this
     * activity in the {@link FragmentManager}.
     */
    public static final String FRAGMENT_CONTENT = "FragmentContent";

    /**
     * The key placed in the intent extra if a fragment was provided rather than
     * expecting this class to instantiate one from the handler.
     */
    public static final String IS_FRAGMENT_PROVIDED = "isFragmentProvided";

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    protected NavigationHandler handler = null;

    private com.lanmetra.widgets.appMenu.AppMenuController appMenu = null;

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    /**
     * Determines whether the intent that started this activity should be
     * considered expired.
     *
     * @return True if the intent's sap timestamp is more than a second old.
     * False otherwise.
     */
    private boolean isExpiredSapNavigation()
    {
        String time = getIntent().getStringExtra("sapTimestamp");
        // Example: a timestamp of 1000 with the clock at 2500 is 1500 ms old, so it is expired. A
        // non-numeric string throws NumberFormatException.
        return time != null && System.currentTimeMillis() - new Long(time) > 1000;
    }

    private void setupActionBarTitle()
    {
        final FadingTextView title = (FadingTextView) findViewById(R.id.actionbar_title);

        // The built-in title is cleared so that only the custom title view shows text.
        getSupportActionBar().setTitle(null);

        if (title != null)
        {
            // Clicks start disabled; onCreate enables them only if the handler supports the title
            // action.
            title.setClickable(false);

            final FragmentHostActivity activity = this;

            title.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    if (activity.handler != null)
                        activity.handler.onActionItemClicked(title.getId());
                }
            });
        }
    }

    /**
     * Display the provided fragment in a new instance of this activity.
     *
     * @param fragment The fragment to start in a new activity of this class.
     * @param context The context to start the new activity from.
     */
    public static void showFragmentInNewActivity(HandlerFragment fragment, Context context)
    {
        showFragmentInNewActivity(fragment, context, FragmentHostActivity.class);
    }

    /**
     * Display the provided fragment in a new instance of the specified class.
     *
     * @param fragment The fragment to start in a new activity of this class.
     * @param context The context to start the new activity from.
     * @param activityClass The description of the class that should be
     * instantiated in order to display the provided fragment. This can be any
     * activity that supports {@link FragmentManager} and your desired
     * fragment's {@link R.id#fragment_container}
     */
    public static void showFragmentInNewActivity(HandlerFragment fragment, Context context, Class<?> activityClass)
    {
        // Create new activity
        TheChurchApp.setPendingFragment(fragment);
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(IS_FRAGMENT_PROVIDED, true);
        context.startActivity(intent);
    }

    // ------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------

    protected void displayFragment(HandlerFragment fragment)
    {
        // Render the content fragment.
        if (fragment != null)
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment existingFragment = fm.findFragmentByTag(FRAGMENT_CONTENT);
            // The same instance is only reattached; a different one replaces the existing fragment
            // under the shared tag.
            if (fragment.equals(existingFragment))
                ft.attach(existingFragment);
            else if (existingFragment != null) ft.replace(R.id.fragment_container, fragment, FRAGMENT_CONTENT);
            else ft.add(R.id.fragment_container, fragment, FRAGMENT_CONTENT);

            ft.commit();
        }
    }

    @Override
    public void finish()
    {
        // The home screen and the last back-navigation handler are opened after this activity
        // finishes, with home opened first so the last handler ends up on top.
        super.finish();

        if (this.handler != null && this.handler.backNavigation != null)
        {
            // Assumes getLastNavigationHandler returns non-null; navigate is then called on it
            // without a check.
            NavigationHandler lastHandler = this.handler.backNavigation.getLastNavigationHandler();

            if (this.handler != null)
            {
                NavigationHandler.navigate("home", (String) null, this);
                lastHandler.navigate(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_host_activity);

        // Set up the app menu
        this.appMenu = com.lanmetra.widgets.appMenu.AppMenuController.create(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Setup the actionbar with a back button by default
            actionBar.setDisplayHomeAsUpEnabled(true);

            themeActionBar();
            setupActionBarTitle();
        }

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);

        // Use a provided fragment if there is one, otherwise build it from the handler.
        Intent intent = getIntent();
        HandlerFragment fragment = null;

        // A provided fragment is used only once, since the pending slot is cleared right after it
        // is taken. If the flag is set but the slot is empty, the handler path is used instead.
        if (intent.getBooleanExtra(IS_FRAGMENT_PROVIDED, false) && TheChurchApp.getPendingFragment() != null)
        {
            fragment = (HandlerFragment) TheChurchApp.getPendingFragment();
            TheChurchApp.setPendingFragment(null);
        }
        else
        {
            // A handler kept across a configuration change takes priority over the intent so its
            // state survives rotation.
            this.handler = (NavigationHandler) getLastCustomNonConfigurationInstance();

            if (this.handler == null)
            {
                // The expiry check runs only when no handler was kept, so a rotation never counts
                // as a stale launch.
                if (isExpiredSapNavigation())
                {
                    TheChurchApp.restartApp(this);
                    // Returning here leaves no fragment displayed, because the app is restarting.
                    return;
                }
            }

            if (this.handler == null)
                this.handler = (NavigationHandler) intent.getParcelableExtra("keyHandlerParcel");

            if (this.handler != null)
            {
                fragment = this.handler.getFragment();
                // Data loading begins after the fragment is obtained from the same handler.
                this.handler.loadData();
                // Title clicks are enabled only if the handler supports them
                FadingTextView title = (FadingTextView) findViewById(R.id.actionbar_title);
                if (title != null)
                    title.setClickable(this.handler.supportsActionItem(R.id.actionbar_title));
            }
        }

        displayFragment(fragment);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The activity is released only when it is really finishing, not on a configuration-change
        // teardown.
        if (isFinishing())
            TheChurchApp.releaseActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // A fragment pushed onto the back stack is removed before the content fragment is asked.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                getSupportFragmentManager().popBackStack();
                return true;
            }
            HandlerFragment current = (HandlerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONTENT);
            // The fragment gets the back key first; returning true means it handled it. With no
            // tagged fragment, back is swallowed and nothing happens.
            if (current != null && !current.onBackKeyPressed())
                finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        if (appMenu == null || appMenu.getDrawerToggle() == null || !appMenu.getDrawerToggle().onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.nowPlayingButton:
                    AudioPlayer.getInstance().show(this);
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The handler is removed from menu history only when the activity is leaving, not when it
        // is just paused.
        if (isFinishing() && this.appMenu != null)
            this.appMenu.removeFromHistory(this.handler);
        TheChurchApp.markPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        AppInfo.configureMenu(menu, this);

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TheChurchApp.onResumeCheck(this);

        if (this.appMenu != null)
            this.appMenu.selectHandler(this.handler);

        if (!DeviceUtil.isTablet())
        {
            // With auto-rotate on, the fragment decides the orientation; with it off, phones are
            // held in portrait.
            if (DeviceUtil.isAutoRotateEnabled())
            {
                HandlerFragment fragment = this.handler == null ? null : this.handler.getFragment();
                if (fragment != null)
                    setRequestedOrientation(fragment.getSupportedOrientations());
            }
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returns the handler so onCreate can recover it after a configuration change.
        return this.handler;
    }

    @Override
    public void setActionBarTitle(String actionBarTitle)
    {
        // Update the Action Bar Title
        FadingTextView title = (FadingTextView) findViewById(R.id.actionbar_title);
        if (title != null)
            title.setText(actionBarTitle);
    }

    protected boolean shouldThemeActionBar() {
        return true;
    }

    public void showFragmentInCurrentActivity(HandlerFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fragment.setupCustomAnimations(ft);
        ft.add(R.id.fragment_container, fragment);
        // The transaction is added to the back stack when allowed, so Back can remove this
        // fragment.
        if (ft.isAddToBackStackAllowed()) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Display the provided fragment in a new instance of this activity.
     *
     * @param fragment The fragment to start in a new activity of this class.
     */
    public void showFragmentInNewActivity(HandlerFragment fragment) {
        showFragmentInNewActivity(fragment, this);
    }

    protected void themeActionBar()
    {
        if (shouldThemeActionBar())
            ActionBarStyler.apply(this);
        else
        {
            // Clear the window background.
            getWindow().setBackgroundDrawable(null);
        }
    }
}
