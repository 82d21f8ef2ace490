/*
 * Drives the app through the Device to a sub-app's detail screen and checks its text, its artwork
 * and what each row does when tapped. run performs a list of steps and returns the last output,
 * while step performs one and returns what followed it: screens, intents, dialogs. The second test
 * reaches a sub-app that has no fields and checks that its summary takes the description's place.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.widget.ImageView;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest
{
	private final Device device = new Device(false);

	@Test
	public void appDetailShowsArtworkTitleRowsAndFieldsWhoseRowsActAndOpenStartsTheSubApp()
	{
		String detail = device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Web and Sharing", "swipe:up", "tap:Riverside Kids App"));
		assertTrue(detail, detail.contains("  Riverside Kids\n  For ages 4 to 11\n  Free\n  Open\n  leader\n  Sarah Miller\n  email\n  kids@church.example\n"
				+ "  phone\n  555-010-3040\n  check-in\n  Plan a visit\n"));
		// When fields are shown, the summary text does not appear.
		assertFalse(detail, detail.contains("Lessons and events"));
		assertNotNull(((ImageView) device.find("#app_detail_artwork")).getDrawable());
		String mail = device.step("tap:kids@church.example");
		// The email row sends a SEND intent whose subject is the sub-app's title and whose text is
		// a fixed question naming it.
		assertTrue(mail, mail.contains("[android.intent.action.SEND type=plain/text extras={android.intent.extra.EMAIL=[kids@church.example], "
				+ "android.intent.extra.SUBJECT=Riverside Kids, android.intent.extra.TEXT=I have a question about Riverside Kids.}]"));
		// Each row's action leaves the detail screen, so back returns to it before the next row is
		// tried.
		device.step("back");
		assertTrue(device.step("tap:555-010-3040").contains("intent: android.intent.action.DIAL data=tel:555-010-3040\n"));
		device.step("back");
		assertTrue(device.step("tap:Plan a visit").contains("screen: BrowserActivity\n  Plan a Visit\n"));
		device.step("back");
		String kids = device.step("tap:Open");
		// Open starts the sub-app in its own main activity.
		assertTrue(kids, kids.contains("screen: SubAppMainActivity\n  Riverside\n  Lessons\n  Kids Events\n  Noah and the Ark\n"));
		String back = device.step("back");
		// Back from the sub-app returns to the detail screen in the host rather than leaving the
		// app.
		assertTrue(back, back.contains("screen: FragmentHostActivity\n  Riverside\n  Riverside Kids\n"));
	}

	@Test
	public void appDetailWithoutFieldsShowsItsSummaryAsTheDescription()
	{
		String detail = device.run(Arrays.asList("tap:More", "tap:Riverside Kids"));
		// With no fields, the summary line sits directly after Open.
		assertTrue(detail, detail.contains("  Riverside Kids\n  For ages 4 to 11\n  Free\n  Open\n  Lessons and events for the children of Riverside Church.\n"));
	}
}
