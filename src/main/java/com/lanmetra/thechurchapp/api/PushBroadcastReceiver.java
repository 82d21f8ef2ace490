/*
 * Forwards each received push broadcast through startWakefulService, which holds a wake lock until
 * the service releases it. The broadcast is copied and addressed to PushIntentService first.
 */
package com.lanmetra.thechurchapp.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Receives GCM push messages and hands each one to {@link PushIntentService}, keeping the device
 * awake while the service starts.
 */
public class PushBroadcastReceiver extends WakefulBroadcastReceiver {
    private static ComponentName pushService = null;

    /** Names the service that push messages go to; the service calls it when it is created. */
    public static void initialize() {
        // Built once and then reused; it is made from TheChurchApp.getAppContext() rather than
        // from a receiver's context.
        if (pushService == null) {
            pushService = new ComponentName(TheChurchApp.getAppContext(), PushIntentService.class);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called here too because a broadcast can arrive before the service has ever been created.
        initialize();
        startWakefulService(context, new Intent(intent).setComponent(pushService));
    }
}
