/*
 * Shows media details fullscreen and themes the action bar only in portrait or on devices that
 * DeviceUtil reports as sw720dp, so smaller devices in landscape get no themed action bar.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.content.res.Configuration;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.util.DeviceUtil;

/**
 * FullscreenFragmentActivity that respects orientation for portrait and landscape
 */
public class MediaDetailActivity extends FullscreenFragmentActivity {

    @Override
    protected boolean shouldThemeActionBar() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || DeviceUtil.isSw720dp();
    }
}
