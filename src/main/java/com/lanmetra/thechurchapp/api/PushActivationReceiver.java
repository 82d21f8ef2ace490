/*
 * Handles a tap on a push notification by turning the notification's "actions" JSON into a
 * navigation handler and routing it to the running app. When no activity is current, the handler
 * is parked in TheChurchApp.pendingHandler and the splash activity is launched.
 */
package com.lanmetra.thechurchapp.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

public class PushActivationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Activity activity = TheChurchApp.getCurrentActivity();

        if (intent.hasExtra("actions")) {
            String actions = intent.getStringExtra("actions");

            ActionHandler actionHandler = null;
            try {
                // Parse errors are swallowed, leaving the handler null.
                actionHandler = ActionHandler.CreateHandler(actions);
                Log.d("PushActivationReceiver","ActionHandler is " + (actionHandler==null ? "NULL" : "NOT NULL"));

            } catch (Exception e) { /* not able to parse actionHandler json is okay */ }

            // only navigation handlers are passed on; anything else is treated as no handler
            NavigationHandler handler = null;
            if(actionHandler instanceof NavigationHandler || actionHandler == null) {
                handler = (NavigationHandler) actionHandler;
            }
            if(activity == null) {
                TheChurchApp.pendingHandler = handler;
            } else if (activity instanceof MainActivity) {
                ((MainActivity) activity).navigateTo(handler);
            } else {
                // Outside the main activity, the handler goes through navigateOrShowError with the
                // content-unavailable message.
                NavigationHandler.navigateOrShowError(handler, activity, R.string.error_content_is_unavailable, 0);
            }
        }

        // Runs whether or not an actions extra was present. NEW_TASK is required because a
        // receiver's context has no task to start the activity in.
        if (activity == null) {
            Intent launchIntent = new Intent(context, SplashActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
