/*
 * Host stand-in: the phone's clock. A phone's wall clock reads the date of the day; Robolectric's starts near
 * 1970-01-01. Before the app's Application is made, this sets the device clock to the host's time, from where it runs
 * on with the steps as before. Named in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package com.lanmetra.host;

import android.os.SystemClock;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class PhoneClock implements TestEnvironmentLifecyclePlugin
{
	@Override
	public void onSetupApplicationState()
	{
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}
}
