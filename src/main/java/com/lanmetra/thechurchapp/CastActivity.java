/*
 * Opens the content CastUtil reports as currently cast, then finishes at once without showing any
 * UI.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.cast.CastUtil;

/**
 * An invisible activity which opens the content that is currently being cast.
 */
public class CastActivity extends Activity
{
    // ------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NavigationHandler handler = (NavigationHandler) CastUtil.buildHandlerFromCast();

        // As task root, no other activity sits beneath it, so the handler is parked in
        // pendingHandler and the splash screen is started instead. Otherwise the handler is
        // navigated to directly, with error_content_is_unavailable as the error text.
        if (isTaskRoot())
        {
            TheChurchApp.pendingHandler = handler;
            Intent splashIntent = new Intent(this, SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(splashIntent);
        }
        else
            NavigationHandler.navigateOrShowError(handler, this, R.string.error_content_is_unavailable, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // finish runs in both branches, so this activity never stays on screen.
        finish();
    }
}
