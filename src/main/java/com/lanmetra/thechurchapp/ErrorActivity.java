/*
 * Hosts an ErrorFragment that receives the launching intent's extras and is added under
 * FragmentHostActivity's content tag. The showOptionsMenu extra, true by default, decides whether
 * an app menu controller is created. The now-playing button appears only when both that extra and
 * showNowPlayingButton allow it. Menu clicks go first to the drawer toggle, then to home, now
 * playing or the superclass.
 */
package com.lanmetra.thechurchapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.DeviceUtil;

/**
 * Shows an error fragment, optionally together with the app menu.
 */
public class ErrorActivity extends AppCompatActivity {

    private com.lanmetra.widgets.appMenu.AppMenuController appMenu = null;
    private ErrorFragment fragment = null;
    private boolean showNowPlayingButton = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!DeviceUtil.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.fragment_host_activity);

        Bundle extras = getIntent().getExtras();
        boolean showOptionsMenu = extras.getBoolean("showOptionsMenu", true);
        if (showOptionsMenu)
            appMenu = com.lanmetra.widgets.appMenu.AppMenuController.create(this);
        // Example: showOptionsMenu false forces the button off even when showNowPlayingButton is
        // true or absent.
        showNowPlayingButton = showOptionsMenu && extras.getBoolean("showNowPlayingButton", true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        fragment = new ErrorFragment();
        // The whole extras bundle becomes the fragment's arguments, so the fragment reads the same
        // keys the intent carried.
        fragment.setArguments(extras);
        ft.add(R.id.fragment_container, fragment, FragmentHostActivity.FRAGMENT_CONTENT);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The drawer toggle gets the first chance at the item; the switch runs only when there is
        // no menu or toggle, or when the toggle leaves the item unhandled.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The findItem check keeps repeated onPrepareOptionsMenu calls from adding a second
        // button.
        if (showNowPlayingButton && menu.findItem(R.id.nowPlayingButton) == null) {
            MenuItem nowPlayingButton = menu.add(0, R.id.nowPlayingButton, 0, R.string.nowplaying_button);
            nowPlayingButton.setIcon(R.drawable.title_bar_now_playing);
            MenuItemCompat.setShowAsAction(nowPlayingButton, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes null because this activity keeps no navigation handler of its own to select in
        // the menu.
        if (appMenu != null)
            appMenu.selectHandler(null);
    }
}
