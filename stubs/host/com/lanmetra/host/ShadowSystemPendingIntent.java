/*
 * Host stand-in: the system's record of a broadcast PendingIntent. On a phone the intent is parcelled to the system
 * when the PendingIntent is made, so the app may go on changing its Intent object (AudioPlayerService reuses one for
 * each notification button, with another key event each time); Robolectric's shadow keeps the app's object itself.
 * This one keeps a copy, as the system does. Named in robolectric.properties.
 */
package com.lanmetra.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

@Implements(PendingIntent.class)
public class ShadowSystemPendingIntent extends ShadowPendingIntent
{
	@Implementation
	protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags)
	{
		// new Intent copies the extras Bundle only shallowly, so a mutable object put as an extra
		// stays shared with the app, unlike the system's parcelled copy.
		return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
	}
}
