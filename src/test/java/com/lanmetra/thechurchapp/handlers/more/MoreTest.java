/*
 * Checks the More screen: its slideshow banner, the description, and the buttons in order, with
 * the fixed buttons before the feed's own. It then taps each button in turn to check that it opens
 * its target: a map, an external link, a sub-list, or a page sent out to an external viewer.
 */
package com.lanmetra.thechurchapp.handlers.more;

import com.lanmetra.host.Device;
import com.lanmetra.widgets.SlideShowImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanmetra.thechurchapp.handlers.table.TableTest.assertShows;
import static com.lanmetra.thechurchapp.handlers.table.TableTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MoreTest
{
	private final Device device = new Device(false);

	@Test
	public void slideshowDescriptionAndButtonsWithTheDefaultButtonsFirst()
	{
		String more = open(device, "More");
		assertTrue(more, more.contains("  Connect\n  View Map\n  Give\n  Facebook\n  Twitter\n  Staff\n  New here? We would love to meet you after any service.\n"
				+ "  What We Believe\n  Newsletter\n"));
		// The banner's slideshow holds two images.
		assertEquals(2, ((SlideShowImageView) device.find("#more_banner")).getBitmapCollection().size());
		// View Map opens a screen with the church's name and street address.
		assertShows(device.step("tap:View Map"), "Riverside Church", "100 River Road");
		device.step("back");
		for (String button : new String[] {"Give", "Facebook", "Twitter"})
		{
			String opened = device.step("tap:" + button);
			// Each of these buttons sends a view intent whose URL ends in the button's name in
			// lower case.
			assertTrue(opened, opened.contains("intent: android.intent.action.VIEW data=http://church.example/" + button.toLowerCase() + "\n"));
			device.step("back");
		}
		assertShows(device.step("tap:Staff"), "Small Groups", "Young Adults");
		device.step("back");
		// a button's internal browser is forced external
		String beliefs = device.step("tap:What We Believe");
		assertTrue(beliefs, beliefs.contains("intent: android.intent.action.VIEW data=http://church.example/content/pages/beliefs.html\n"));
	}
}
