// Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GoogleCloudMessaging (not served): registration
// gives a token derived from the sender id, the app's package and an install id kept in this stand-in's own
// preferences (same token for the same install); a message intent is told apart by its "message_type" extra. The push
// service's side (the Google Play services app on a phone) is deliver(): a message goes to the app as GCM's RECEIVE
// broadcast, which reaches the receiver the app's manifest declares for it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Makes the token on the device and never fails, unlike GCM, whose register asks Google's
	 * servers, blocks and can throw IOException.
	 */
	public String register(String senderId)
	{
		SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String installId = prefs.getString("installId", null);
		if (installId == null)
		{
			installId = UUID.randomUUID().toString();
			prefs.edit().putString("installId", installId).commit();
		}
		String key = senderId + "|" + context.getPackageName() + "|" + installId;
		return UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", "");
	}

	/** A plain message carries no "message_type" extra; other kinds (e.g. deleted_messages) name theirs. */
	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** The push service hands a message (its data as extras) to the app; one sent without a collapse key gets GCM's
	 * "do_not_collapse". */
	public static void deliver(Context context, Bundle data)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()).setPackage(context.getPackageName());
		intent.putExtra("collapse_key", "do_not_collapse").putExtras(data);
		context.sendBroadcast(intent);
	}
}
