/*
 * Gets a GCM push token and reports it to the server. registerForPush reuses the token saved in
 * preferences while the saved app version still matches. Otherwise it registers on a background
 * AsyncTask, saves the token and version, and then calls sendPushToken, which passes a URL
 * carrying the token and install id to a UriResolver.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.util.net.UriResolver;

public class PushUtil
{
    /**
     * Once true, later calls that lack a matching saved token do not start another registration
     * task.
     */
    private static boolean registering = false;

    public static void registerForPush()
    {
        final SharedPreferences prefs = TheChurchApp.getPreferences();
        String savedPushToken = prefs.getString("PushDeviceToken", null);
        String savedPushVersion = prefs.getString("PushAppVersion", null);
        final String version = AppInfo.getVersion();
        // A token saved under a different app version is not reused, so a version change forces a
        // fresh registration.
        if (version.equals(savedPushVersion) && savedPushToken != null)
        {
            // already obtained token
            PushUtil.sendPushToken(savedPushToken);
        }
        else if ("YOUR_GCM_SENDER_ID".length() > 0 && !PushUtil.registering)
        {
            PushUtil.registering = true;

            // get token
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {

                    try
                    {
                        Log.d("PushUtil", "Trying to register for push notifications");
                        com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(TheChurchApp.getInstance());
                        final String token = gcm.register("YOUR_GCM_SENDER_ID");
                        if (token != null)
                        {
                            Log.d("PushUtil", "Got token=" + token);

                            // save
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            // Token and version are stored together so the version check above can
                            // tell whether this token is current; commit writes synchronously on
                            // this background thread.
                            prefsEditor.putString("PushDeviceToken", token);
                            prefsEditor.putString("PushAppVersion", version);
                            prefsEditor.commit();

                            PushUtil.sendPushToken(token);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("PushUtil", "Failed to register for push notifications: " + e.getMessage());
                    }

                    return null;
                }
            }.execute();
        }
    }

    public static void sendPushToken(String pushToken)
    {
        // The push token URL from LanmetraApi gets token and suiid query parameters, e.g.
        // "<url>?token=T&suiid=I".
        String url = String.format("%s?token=%s&suiid=%s", LanmetraApi.getInstance().getPushTokenUrl(), pushToken, AppInfo.getInstallId());
        new UriResolver(null).start(url);
    }
}
