/*
 * Sends each event to the Android log at debug level, under the caller's tag.
 */
package com.lanmetra.util;

import android.util.Log;

/**
 * Writes the app's notable events to the debug log.
 */
public class EventLogger
{
	public static void logEvent(String tag, String message)
	{
		Log.d(tag, message);
	}
}
