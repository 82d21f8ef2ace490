/*
 * Receives Google Cloud Messaging push messages and shows each one as a system notification.
 * onHandleIntent filters out repeats by collapse key, picks the message text from one of several
 * extras and keeps only the "actions" extra. showNotification then builds a notification whose tap
 * broadcasts those extras to PushActivationReceiver.
 */
package com.lanmetra.thechurchapp.api;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;

import java.util.Random;
import java.util.Set;

public class PushIntentService extends IntentService {
    public PushIntentService() {
        super("PushIntentService");

        PushBroadcastReceiver.initialize();
        Log.d("PushIntentService", "Starting intent service YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if(!intent.getExtras().isEmpty()) {
            if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                SharedPreferences prefs = TheChurchApp.getAppPreferences();
                String prevCollapseKey = prefs.getString("prevPushCollapseKey", null);
                String activeCollapseKey = intent.getStringExtra("collapse_key");
                // Example: messages with keys "x", "x", "y" show the first and the third; the key
                // "do_not_collapse" is never treated as a repeat.
                if (activeCollapseKey != null && activeCollapseKey.equals(prevCollapseKey) && !activeCollapseKey.equals("do_not_collapse")) return;

                SharedPreferences.Editor prefsEditor = prefs.edit();
                // Stored even when null, so a message without a key resets the check and the next
                // keyed message is always shown.
                prefsEditor.putString("prevPushCollapseKey", activeCollapseKey);
                prefsEditor.commit();

                // Uses the first non-null of "msg", "message" and "default". If all are missing,
                // showNotification shows nothing.
                String message = intent.getStringExtra("msg");
                if(message == null) message = intent.getStringExtra("message");
                if(message == null) message = intent.getStringExtra("default");

                Bundle actionExtras = new Bundle();

                if(intent.hasExtra("actions")) {
                    actionExtras.putString("actions", intent.getStringExtra("actions"));
                }

                // Passing null means the notification intent carries no extras at all.
                if(!actionExtras.isEmpty()) {
                    showNotification(this, message, actionExtras);
                } else {
                    showNotification(this, message, null);
                }
            }
        }
    }

    private static void showNotification(Context context, String message, Bundle extras) {
        if(message != null) {
            // The pending intent's request code is the message hash plus the hash of each extra
            // value, so notifications with different text or actions get separate pending intents.
            // With FLAG_UPDATE_CURRENT, a matching code reuses the existing intent with the new
            // extras. Example: "hi".hashCode() is 104*31+105 = 3329, and with an actions value v
            // the code is 3329 + v.hashCode(), wrapping on int overflow.
            int hash = message.hashCode();

            // build the pending intent that is broadcast to PushActivationReceiver when the user clicks the notification.
            // a random notification id makes subsequent notifications appear as new rather than
            // replacing the notification currently in the notification bar
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationTitle = context.getString(R.string.app_name);
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent intent = new Intent(context, PushActivationReceiver.class);
            if(extras != null) {
                Set<String> keys = extras.keySet();
                for(String key : keys) {
                    String value = extras.getString(key);
                    hash = hash + value.hashCode();
                    intent.putExtra(key, value);
                }
            }

            PendingIntent contentIntent = PendingIntent.getBroadcast(context, hash, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            android.support.v4.app.NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentText(message)
                    .setContentTitle(notificationTitle)
                    .setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? AppInfo.getNotificationIconId() : R.mipmap.icon)
                    .setSound(notificationSound)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(notificationTitle))
                    .setTicker(message)
                    .setWhen(System.currentTimeMillis());

            Notification notification = notificationBuilder.build();

            Random random = new Random();
            int notificationId = random.nextInt();
            notificationManager.notify(notificationId, notification);
        }
    }
}
