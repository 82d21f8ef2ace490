package com.lanmetra.thechurchapp;

import android.util.Base64;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final Device device = new Device(false);

	@Test
	public void coldStartShowsATabPerStructureItemAndEachTabLoadsItsFeed()
	{
		String home = device.launch();
		assertTrue(home, home.contains("screen: MainActivity\n  Riverside\n  Watch\n  Events\n  News\n  More\n  Explore\n  Sermon Archive\n  Past Sunday messages\n"));
		String events = device.step("tap:Events");
		assertTrue(events, events.contains("  More\n  Explore\n  Family Picnic\n  Youth Night\n"));
	}

	@Test
	public void serverDownShowsTheErrorScreen()
	{
		device.step("server:down");
		String error = device.launch();
		assertTrue(error, error.contains("screen: ErrorActivity\n  Riverside\n  Something went wrong\n  The content could not be loaded. Please try again later.\n"));
	}

	@Test
	public void linkOpensItsScreenOnceHomeHasLoaded()
	{
		device.launch();
		String json = "{\"handler\":\"plain\",\"url\":\"http://church.example/watch/archive.xml\"}";
		String screen = device.step("open:sapyourappkey://sap/" + Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		assertTrue(screen, screen.contains("screen: FragmentHostActivity\n  Sermon Archive\n  Hope for the Week\n"));
		assertTrue(screen, screen.contains("opened: SplashActivity\nopened: MainActivity\nopened: FragmentHostActivity\n"));
	}

	@Test
	public void returningAfterTwelveHoursRestartsAtTheLaunchScreen()
	{
		device.launch();
		device.step("background");
		device.step("wait:60");
		assertFalse(device.step("foreground").contains("opened:"));
		device.step("background");
		device.step("wait:43300");
		String restarted = device.step("foreground");
		assertTrue(restarted, restarted.contains("screen: MainActivity\n  Riverside\n  Watch\n"));
		assertTrue(restarted, restarted.contains("opened: SplashActivity\nopened: MainActivity\n"));
	}
}
