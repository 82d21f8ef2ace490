/*
 * Tests the notification settings screen: the master row, the per-channel switches, each choice
 * stored in prefs as JSON under a "setting_" key, and the upload sent once the user leaves. Upload
 * requests are read from the Device's recorded list after a mark, so only traffic from the current
 * step is matched.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Method and URL of the settings upload; the JSON body is appended when comparing.
	 */
	private static final String UPLOAD = "POST http://api.churchapp-platform.example/apps/YOUR_APP_KEY/settings ";

	private final Device device = new Device(false);

	private String open()
	{
		// Taps from the More tab down to the Notification settings row.
		return device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Inbox and Settings", "tap:Notification settings"));
	}

	private SwitchCompat toggle(String title)
	{
		View row = device.find(title);
		// Climbs from the title view through its parents until one contains a toggle, which is the
		// title's row.
		while (row.findViewById(R.id.toggle_switch) == null)
			row = (View) row.getParent();
		return (SwitchCompat) row.findViewById(R.id.toggle_switch);
	}

	@SuppressWarnings("unchecked")
	private static List<String> requests()
	{
		return (List<String>) Device.server("requests");
	}

	@Test
	public void settingsShowTheMasterRowAndChannelSwitchesKeepTheChoiceAndLeavingUploadsIt()
	{
		String settings = open();
		assertTrue(settings, settings.contains("  Notifications\n  On\n  Youth\n  Retreats and youth nights\n  Sermons\n  New sermon series\n"
				+ "  Session\n  riverside-session-1\n  Privacy\n"));
		assertTrue(toggle("Youth").isChecked());
		assertFalse(toggle("Sermons").isChecked());
		int mark = requests().size();
		device.step("tap:Sermons");
		assertTrue(toggle("Sermons").isChecked());
		assertEquals("{\"feature\":\"notifications_channel\",\"sapid\":\"sermons\",\"value\":true}",
				TheChurchApp.getPrefs().getString("setting_NOTIFICATIONS_CHANNEL_sermons", null));
		assertTrue(device.step("tap:Privacy").contains("opened: BrowserActivity\n"));
		// Leaving for the privacy page sends the upload, and it lists only sermons, the one
		// channel changed here.
		assertEquals(UPLOAD + "{\"settings\":[{\"feature\":\"notifications_channel\",\"sapid\":\"sermons\",\"value\":true}]}", requests().get(mark));
	}

	@Test
	public void masterOffDimsAndLocksTheChannelsTurnsThemOffInTheUploadAndDisablesNotifications()
	{
		open();
		int mark = requests().size();
		// The master row shows its state as its label, so tapping "On" turns notifications off.
		String off = device.step("tap:On");
		assertTrue(off, off.contains("  Notifications\n  Off\n  Youth\n"));
		// With the master off, a channel switch no longer takes clicks.
		assertFalse(toggle("Youth").isClickable());
		assertEquals("{\"feature\":\"master\",\"sapid\":null,\"value\":false}", TheChurchApp.getPrefs().getString("setting_MASTER", null));
		assertFalse(SettingsHandler.notificationsEnabled());
		device.step("back");
		// With the master off, every channel goes up as false, youth included although its switch
		// stayed on, and the master itself is not sent.
		assertEquals(UPLOAD + "{\"settings\":[{\"feature\":\"notifications_channel\",\"sapid\":\"youth\",\"value\":false},"
				+ "{\"feature\":\"notifications_channel\",\"sapid\":\"sermons\",\"value\":false}]}", requests().get(mark));
	}
}
