/*
 * Opens the Sub-tabs row and checks that the tab bar shows at most four tabs, Groups, Photos,
 * Events and Prayer, and that each tab swaps in its own content. It borrows TableTest's open and
 * assertShows, so every run starts from a fresh launch.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanmetra.thechurchapp.handlers.table.TableTest.assertShows;
import static com.lanmetra.thechurchapp.handlers.table.TableTest.open;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubtabsTest
{
	private final Device device = new Device(false);

	@Test
	public void upToFourTabsEachShowTheirOwnScreen()
	{
		String groups = open(device, "Sub-tabs");
		assertTrue(groups, groups.contains("  Groups\n  Photos\n  Events\n  Prayer\n  Young Adults\n"));
		// Nothing labelled Archive may appear anywhere in the report, beyond the four tabs shown.
		assertFalse(groups, groups.contains("Archive"));
		String photos = device.step("tap:Photos");
		// endsWith requires the tab bar to be the last thing on the screen, and the photo
		// thumbnail must be visible before it is tapped.
		assertTrue(photos, photos.endsWith("  Groups\n  Photos\n  Events\n  Prayer\n") && device.find("#row_thumbnail").isShown());
		assertTrue(device.step("tap:#row_thumbnail").contains("intent: android.intent.action.VIEW data=http://church.example/content/img/photo1.png\n"));
		device.step("back");
		assertShows(device.step("tap:Events"), "Family Picnic", "Youth Night");
		String prayer = device.step("tap:Prayer");
		assertTrue(prayer, prayer.endsWith("  Groups\n  Photos\n  Events\n  Prayer\n"));
		assertShows(device.step("tap:Groups"), "Young Adults", "Men's Breakfast");
	}
}
