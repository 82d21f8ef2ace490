/*
 * Exercises push registration and notifications end to end through the Device host and the fake
 * server's request log. Registration stores the token and the app version in the app's
 * preferences; the tests seed those preferences to check reuse and renewal. The message tests
 * check which key supplies the text, that a repeated collapse key is dropped, and where tapping a
 * notification leads.
 */
package com.lanmetra.thechurchapp.api;

import android.content.SharedPreferences;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.PushUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private static final String EVENTS = "{\"handler\":\"grid\",\"url\":\"http://church.example/events.xml\"}";
	private static final String ARCHIVE = "{\"handler\":\"plain\",\"url\":\"http://church.example/watch/archive.xml\"}";

	private final Device device = new Device(false);

	@Before
	public void newProcess()
	{
		// each test is a fresh install in a fresh process: no registration under way
		ReflectionHelpers.setStaticField(PushUtil.class, "registering", false);
	}

	private static boolean tokenSent(String token)
	{
		// A token counts as sent only if the exact registration GET, including this install's id,
		// is in the server's log.
		return ((java.util.List<?>) Device.server("requests")).contains("GET http://api.churchapp-platform.example/apps/YOUR_APP_KEY/push_token?token="
				+ token + "&suiid=" + AppInfo.getInstallId());
	}

	@Test
	public void launchRegistersWithGcmAndSendsTheTokenWhichIsKept()
	{
		device.launch();
		String token = TheChurchApp.getPrefs().getString("PushDeviceToken", null);
		assertNotNull(token);
		assertTrue(tokenSent(token));
		// The stored version lets a later launch tell whether the app has changed since it
		// registered.
		assertEquals("3.4.2", TheChurchApp.getPrefs().getString("PushAppVersion", null));
	}

	@Test
	public void keptTokenIsSentAgainForTheSameVersionAndANewVersionRegistersAgain()
	{
		SharedPreferences prefs = TheChurchApp.getPrefs();
		// With the same version stored, the kept token is sent again and stays in the preferences.
		prefs.edit().putString("PushDeviceToken", "kept-token").putString("PushAppVersion", "3.4.2").commit();
		device.launch();
		assertTrue(tokenSent("kept-token"));
		assertEquals("kept-token", prefs.getString("PushDeviceToken", null));
		device.step("back");
		// An older stored version forces a new registration; the old token is neither kept nor
		// sent.
		prefs.edit().putString("PushDeviceToken", "old-token").putString("PushAppVersion", "3.4.1").commit();
		device.launch();
		String token = prefs.getString("PushDeviceToken", null);
		assertFalse(token.equals("old-token") || tokenSent("old-token"));
		assertTrue(tokenSent(token));
		assertEquals("3.4.2", prefs.getString("PushAppVersion", null));
	}

	@Test
	public void messageShowsANotificationWithItsText()
	{
		device.launch();
		String shown = device.step("push:{\"message\":\"Service moved to 10 am\"}");
		assertTrue(shown, shown.contains("notification: Riverside | Service moved to 10 am\n"));
	}

	@Test
	public void textIsMsgThenMessageThenDefaultAndARepeatedCollapseKeyIsDropped()
	{
		device.launch();
		// msg wins over message, and message wins over default; each following push removes the
		// winning key.
		assertTrue(device.step("push:{\"msg\":\"A\",\"message\":\"B\",\"default\":\"C\"}").contains("notification: Riverside | A\n"));
		assertTrue(device.step("push:{\"message\":\"B\",\"default\":\"C\"}").contains("notification: Riverside | B\n"));
		assertTrue(device.step("push:{\"default\":\"C\",\"collapse_key\":\"news\"}").contains("notification: Riverside | C\n"));
		// Same collapse_key as the last shown push, so this one is dropped.
		assertFalse(device.step("push:{\"default\":\"D\",\"collapse_key\":\"news\"}").contains("notification:"));
		// A push with no text key shows no notification.
		assertFalse(device.step("push:{\"title\":\"E\"}").contains("notification:"));
		// Without a collapse key, the same text is shown again.
		assertTrue(device.step("push:{\"default\":\"C\"}").contains("notification: Riverside | C\n"));
	}

	@Test
	public void tappingTheNotificationOpensTheScreenOfItsActionsInTheRunningAppOrAfterStart()
	{
		device.launch();
		device.step("push:{\"message\":\"New sermons\",\"actions\":[" + ARCHIVE + "]}");
		// The app is running, so the action's screen opens over it without a restart.
		String running = device.step("tap-notification:1");
		assertTrue(running, running.contains("screen: FragmentHostActivity\n  Sermon Archive\n  Hope for the Week\n"));
		device.step("back");
		// Two backs leave the app, so the next tap has to start it through SplashActivity.
		device.step("back");
		device.step("push:{\"msg\":\"Picnic on Saturday\",\"actions\":[" + EVENTS + "]}");
		String started = device.step("tap-notification:1");
		// A tab action starts the app at MainActivity with that tab's feed showing.
		assertTrue(started, started.contains("screen: MainActivity\n") && started.contains("  Family Picnic\n  Youth Night\n"));
		assertTrue(started, started.contains("opened: SplashActivity\nopened: MainActivity\n"));
	}

	@Test
	public void firstActionWinsATabIsSelectedInPlaceAndBrokenActionsShowTheError()
	{
		device.launch();
		// Only the first action is used; because it is a tab, MainActivity selects it without
		// opening any activity.
		device.step("push:{\"message\":\"Picnic\",\"actions\":[" + EVENTS + "," + ARCHIVE + "]}");
		String tab = device.step("tap-notification:1");
		assertTrue(tab, tab.contains("screen: MainActivity\n") && tab.contains("  Family Picnic\n  Youth Night\n"));
		assertFalse(tab, tab.contains("opened:"));
		// Opening another screen first shows that a broken action leaves the current screen in
		// place.
		device.step("tap:Watch");
		device.step("tap:Sermon Archive");
		// actions that are not valid JSON must not open anything and only show the unavailable
		// toast.
		device.step("push:{\"message\":\"Broken\",\"actions\":\"not json\"}");
		String broken = device.step("tap-notification:1");
		assertTrue(broken, broken.contains("screen: FragmentHostActivity\n  Sermon Archive\n"));
		assertTrue(broken, broken.contains("toast: This content is unavailable.\n"));
	}
}
