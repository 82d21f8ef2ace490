/*
 * UI tests for the table screens reached through Explore's Lists and Pages: the XML and JSON
 * lists, the banner and featured headers with their page indicator, and the carousel. open and
 * assertShows are public and static because other handler tests import them. open always
 * relaunches the app, so a test can open several rows in turn, each from a known screen. Each line
 * shown in a report is indented by two spaces, which the assertions rely on.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.view.ViewGroup;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.life360church.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TableTest
{
	private final Device device = new Device(false);

	/** Launches the app and opens a row of the Explore tab's Lists and Pages screen. */
	public static String open(Device device, String row)
	{
		device.launch();
		device.step("tap:More");
		device.step("tap:Explore");
		// The list may be longer than one screen; if the row's line is not in the report, a single
		// swipe up is expected to bring it into view before the tap.
		if (!device.step("tap:Lists and Pages").contains("  " + row + "\n"))
			device.step("swipe:up");
		return device.step("tap:" + row);
	}

	/** Each text is a line of the screen (the order within a row depends on the font). */
	public static void assertShows(String screen, String... texts)
	{
		for (String text : texts)
			assertTrue(text + " in " + screen, screen.contains("\n  " + text + "\n"));
	}

	@Test
	public void xmlListShowsThumbnailPositionOrDateAndRowsOpenTheirScreenOrTheAlert()
	{
		String list = open(device, "Table list (XML)");
		assertShows(list, "Small Groups", "Young Adults", "Tuesdays at 7 pm", "Men's Breakfast", "2", "Second Saturday", "MAY", "Women's Retreat 2025", "16");
		assertTrue(device.step("tap:Young Adults").contains("opened: BrowserActivity\n"));
		device.step("back");
		assertTrue(device.step("tap:Men's Breakfast").contains("screen: FragmentHostActivity\n  Church News\n"));
		device.step("back");
		// A row whose content cannot be shown opens the alert instead of a screen.
		assertTrue(device.step("tap:Prayer Chain").contains("dialog:\n  This content cannot be shown.\n"));
	}

	@Test
	public void jsonListReadsItemsWithImagesPositionsDatesAndActions()
	{
		String list = open(device, "Table list (JSON)");
		assertShows(list, "Serve", "Greeters", "Welcome guests on Sunday", "Kids Team", "12", "Sunday mornings", "Food Pantry", "JUN", "5");
		assertTrue(device.step("tap:Kids Team").contains("screen: FragmentHostActivity\n  Ministries\n  Kids\n"));
		device.step("back");
		assertTrue(device.step("tap:Worship Band").contains("dialog:\n  This content cannot be shown.\n"));
	}

	@Test
	public void bannerOpensItsPageAndFeaturedPagerShowsDotsAndWrapsAroundFromFourItems()
	{
		open(device, "Banner header");
		assertTrue(device.step("tap:#table_banner").contains("opened: BrowserActivity\n"));
		// One back leaves the browser and a second leaves the banner screen, landing on the list
		// where the next row is tapped.
		device.step("back");
		device.step("back");
		String featured = device.step("tap:Featured header");
		assertShows(featured, "This Season", "Easter at Riverside", "Sunday, April 20", "APR", "Good Friday");
		// Two featured items give two indicator dots.
		assertEquals(2, ((ViewGroup) device.find("#indicator")).getChildCount());
		assertTrue(device.step("tap:Easter at Riverside").contains("screen: FragmentHostActivity\n  Connect\n"));
		device.step("back");
		device.step("back");
		String wrapping = device.step("tap:Featured header, wrapping");
		assertTrue(wrapping, wrapping.contains("  Highlights\n  Baptism Sunday\n  June 1\n  Church Calendar\n"));
		assertEquals(4, ((ViewGroup) device.find("#indicator")).getChildCount());
		// Four swipes left walk through the other three pages and then wrap around to Baptism
		// Sunday, the page the pager started on.
		for (String next : new String[] {"Summer Camp", "Serve Day", "Fall Kickoff", "Baptism Sunday"})
		{
			String page = device.step("swipe:left:#featured_pager");
			assertTrue(page, page.contains("  Highlights\n  " + next + "\n"));
		}
		assertTrue(device.find("#indicator").isShown());
		assertTrue(device.step("tap:Baptism Sunday").contains("opened: BrowserActivity\n"));
	}

	@Test
	public void carouselShowsPagerCaptionAndThumbnailsAndATapTogglesThem()
	{
		String carousel = open(device, "Carousel");
		assertTrue(carousel, carousel.contains("opened: FullscreenFragmentActivity\n") && carousel.contains("  Families at the spring picnic by the river.\n"));
		// The small thumbnail strip is found from the large carousel's root view; it has three
		// children, one per picture.
		assertEquals(3, ((ViewGroup) device.find("#large_carousel").getRootView().findViewById(R.id.small_carousel)).getChildCount());
		String hidden = device.step("swipe:left:#large_carousel");
		// After a swipe the caption is hidden, so no caption text shows; one tap brings it back
		// and the next tap hides it again.
		assertFalse(hidden, hidden.contains("Riverside"));
		assertTrue(device.step("tap:#large_carousel").contains("  Riverside\n  The choir on Easter morning.\n"));
		device.step("swipe:left:#large_carousel");
		assertTrue(device.step("tap:#large_carousel").contains("  Summer camp at Lake Hope.\n"));
		assertFalse(device.step("tap:#large_carousel").contains("Summer camp"));
	}
}
