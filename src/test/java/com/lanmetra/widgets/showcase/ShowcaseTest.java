/*
 * Checks, on a fresh start, that the home screen shows the menu showcase over the menu button and
 * that moving to another screen removes it. It also checks that the showcase stays away after the
 * app has spent a long time in the background and comes back to MainActivity.
 */
package com.lanmetra.widgets.showcase;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.TheChurchApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest
{
	private final Device device = new Device(false);

	@Test
	public void firstLaunchShowsTheMenuShowcaseOverTheMenuButtonUntilTouchedAndNeverAgain()
	{
		TheChurchApp.loadConfiguration(); // a first start: no app instance left by an earlier test in this process
		String home = device.launch();
		assertTrue(home, home.contains("  Church Website\n  Find everything here Tap the menu button to see every page of the app.\n"));
		assertNotNull(device.find("#app_menu_button"));
		String events = device.step("tap:Events");
		assertTrue(events, events.contains("  Family Picnic\n") && !events.contains("Find everything here"));
		device.step("background");
		// The wait argument is in seconds, so 43300 s is a little over twelve hours of device
		// time.
		device.step("wait:43300");
		String restarted = device.step("foreground");
		assertTrue(restarted, restarted.contains("opened: MainActivity\n"));
		assertFalse(restarted, restarted.contains("Find everything here"));
	}
}
