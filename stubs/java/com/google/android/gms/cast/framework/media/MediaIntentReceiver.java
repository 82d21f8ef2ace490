// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.media.MediaIntentReceiver (not
// served): the notification action names.
package com.google.android.gms.cast.framework.media;

/**
 * This is a plain class here, while the Cast framework's MediaIntentReceiver is a
 * BroadcastReceiver that acts on these actions.
 */
public class MediaIntentReceiver
{
	public static final String ACTION_REWIND = "com.google.android.gms.cast.framework.action.REWIND";
	public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
	public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";
}
