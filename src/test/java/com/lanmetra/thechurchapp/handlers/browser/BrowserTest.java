/*
 * Exercises the app's web screens from the Web and Sharing list through Device steps and their
 * text reports. It checks in-app page history, the browser bar's controls and actions, and the
 * intents that page links start. Server request counts confirm reloads.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
	private final Device device = new Device(false);

	private String open(String... steps)
	{
		// Every path starts with the same three taps to the Web and Sharing list. The caller's
		// steps follow, and the report of the last step is returned.
		List<String> all = new ArrayList<String>(Arrays.asList("tap:More", "tap:Explore", "tap:Web and Sharing"));
		all.addAll(Arrays.asList(steps));
		return device.run(all);
	}

	@SuppressWarnings("unchecked")
	private static int gets(String url)
	{
		// Counts exact "GET url" entries. The server call returns an untyped value, hence the
		// unchecked cast.
		return Collections.frequency((List<String>) Device.server("requests"), "GET " + url);
	}

	@Test
	public void webPageShowsInTheAppFollowsItsLinksAndBackLeavesAtItsStart()
	{
		String page = open("tap:Church Web Page");
		// The title appears twice, once in the bar and once as the page heading.
		assertTrue(page, page.contains("screen: BrowserActivity\n  Welcome to Riverside\n  Welcome to Riverside\n  We meet every Sunday at 9 and 11 am.\n  Plan a Visit\n"));
		String visit = device.step("tap:Plan a Visit");
		assertTrue(visit, visit.contains("screen: BrowserActivity\n  Plan a Visit\n  Plan a Visit\n  Parking is behind the building."));
		// The first back goes to the previous page in the web history. Only the second back, at
		// the start page, leaves for the list.
		assertTrue(device.step("back").contains("  We meet every Sunday at 9 and 11 am.\n"));
		String list = device.step("back");
		assertTrue(list, list.contains("screen: FragmentHostActivity\n  Web and Sharing\n  Church Web Page\n"));
	}

	@Test
	public void browserBarGoesBackAndForwardReloadsAndOffersItsActions()
	{
		open("tap:Browser Styles", "tap:Prayer Wall", "tap:Plan a Visit");
		assertTrue(device.step("tap:Back").contains("  Share a prayer request"));
		assertTrue(device.step("tap:Forward").contains("  Parking is behind the building."));
		// The count is read just before Refresh, so the check holds no matter how many loads the
		// earlier steps made.
		int loads = gets("http://church.example/web/visit.html");
		device.step("tap:Refresh");
		assertEquals(loads + 1, gets("http://church.example/web/visit.html"));
		String actions = device.step("tap:Actions");
		assertTrue(actions, actions.contains("dialog:\n  Actions\n  Open in Browser\n  Mail Link to this Page\n  Cancel\n"));
		String browser = device.step("tap:Open in Browser");
		assertTrue(browser, browser.contains("intent: android.intent.action.VIEW data=http://church.example/web/visit.html\n"));
		// Leaves the external view before opening Actions again.
		device.step("back");
		device.step("tap:Actions");
		String mail = device.step("tap:Mail Link to this Page");
		assertTrue(mail, mail.contains("[android.intent.action.SENDTO data=mailto: extras={android.intent.extra.SUBJECT=Have a look at this, "
				+ "android.intent.extra.TEXT=http://church.example/web/visit.html}]"));
	}

	@Test
	public void pageLinksGoToPlayersViewerDialerMailAndTheAppsOwnScreens()
	{
		open("tap:Church Web Page");
		// Each pair is the link text and a fragment expected in its report. File types map to VIEW
		// with a MIME type, tel to DIAL, mailto to an email with subject and body, and some links
		// lead to the app's own screens.
		String[][] links = {
				{"Sermon Audio", "intent: android.intent.action.VIEW data=http://church.example/web/sermon.mp3 type=audio/mp3\n"},
				{"Sermon Video", "intent: android.intent.action.VIEW data=http://church.example/web/sermon.mp4 type=video/mp4\n"},
				{"Bulletin", "intent: android.intent.action.VIEW data=http://church.example/web/bulletin.pdf type=application/pdf\n"},
				{"Call Us", "intent: android.intent.action.DIAL data=tel:5550102030\n"},
				{"Write to Us", "extras={android.intent.extra.EMAIL=[office@church.example], android.intent.extra.SUBJECT=Hello, android.intent.extra.TEXT=I have a question}"},
				{"Call the Pastor", "intent: android.intent.action.DIAL data=tel:5550109999\n"},
				{"Prayer Wall", "  Share a prayer request and the prayer team will pray for you this week.\n"},
				{"Church News", "screen: FragmentHostActivity\n  Riverside News\n"},
				{"Sermon Archive", "screen: FragmentHostActivity\n  Sermon Archive\n"},
				{"Find Us", "screen: BrowserActivity\n  Plan a Visit\n"}};
		for (String[] link : links)
		{
			String shown = device.step("tap:" + link[0]);
			assertTrue(shown, shown.contains(link[1]));
			// Every link must return to the start page on back, because the next row is tapped
			// from there.
			assertTrue(device.step("back").contains("screen: BrowserActivity\n  Welcome to Riverside\n"));
		}
	}

	@Test
	public void externalLinksAndTheMoreScreensButtonsOpenTheBrowser()
	{
		// This row opens outside the app, as a VIEW intent, instead of in BrowserActivity.
		String site = open("tap:Our Website");
		assertTrue(site, site.contains("intent: android.intent.action.VIEW data=http://church.example/\n"));
		device.step("back");
		device.step("tap:Browser Styles");
		String calendar = device.step("tap:Church Calendar");
		assertTrue(calendar, calendar.contains("intent: android.intent.action.VIEW data=http://church.example/web/calendar.html\n"));
		device.step("back");
		// Two backs: one leaves the calendar intent and one leaves the styled page, so the list is
		// on screen again.
		device.step("back");
		device.step("tap:Links");
		String button = device.step("tap:Prayer Wall");
		// The Links screen's button is handed to another app instead of the in-app browser.
		assertTrue(button, button.contains("screen: another app, for android.intent.action.VIEW http://church.example/web/prayer.html\n"));
	}
}
