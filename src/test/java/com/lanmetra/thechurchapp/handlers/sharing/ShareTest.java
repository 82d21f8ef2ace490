/*
 * Checks the share rows and the side menu's share entry. Each opens a chooser that wraps a send
 * intent, carrying either plain text with a link or HTML together with a plain text copy.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	private final Device device = new Device(false);

	@Test
	public void shareRowsAndTheMenuRowOpenTheShareSheetWithTextAndLinkOrHtml()
	{
		// Walks to the Web and Sharing list, scrolls to the Share row and opens its Share the App
		// entry.
		String app = device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Web and Sharing", "swipe:up", "tap:Share", "tap:Share the App"));
		assertTrue(app, app.contains("intent: android.intent.action.CHOOSER extras={android.intent.extra.INTENT=[android.intent.action.SEND type=text/plain "
				+ "extras={android.intent.extra.TEXT=Join us at Riverside Church http://church.example/app}], android.intent.extra.TITLE=Share via}\n"));
		device.step("back");
		String html = device.step("tap:Send an Invitation");
		// HTML_TEXT keeps the markup, while TEXT carries the same sentence with the tags removed.
		assertTrue(html, html.contains("extras={android.intent.extra.HTML_TEXT=<p>Join us on <b>Sunday</b> at 9 or 11 am.</p>, "
				+ "android.intent.extra.TEXT=Join us on Sunday at 9 or 11 am.}]"));
		device.step("back");
		// Swiping right opens the side menu that holds its own share row.
		device.step("swipe:right");
		String menu = device.step("tap:Share This App");
		// The menu row reaches a chooser screen with the same text and link as the Share the App
		// row.
		assertTrue(menu, menu.contains("screen: another app, for android.intent.action.CHOOSER\n")
				&& menu.contains("{android.intent.extra.TEXT=Join us at Riverside Church http://church.example/app}"));
	}
}
