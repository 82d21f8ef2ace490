/*
 * Drives the RSS and Atom lists through the Device. The test checks the unread flag on each row,
 * and that a tap marks its item read in the "rss_history" preferences and opens a browser screen
 * whose HTML is built from that item. It also checks the error screen shown for a feed the server
 * does not have.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.life360church.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lanmetra.thechurchapp.handlers.table.TableTest.assertShows;
import static com.lanmetra.thechurchapp.handlers.table.TableTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RssTest
{
	private final Device device = new Device(false);

	@Test
	public void unreadItemsAreFlaggedAndATapMarksTheItemReadAndOpensItsPage()
	{
		String rss = open(device, "RSS");
		assertShows(rss, "Church News", "New Parking Lot Opens", "Use the north entrance starting this Sunday.", "June 1", "Baptism Class", "May 28", "Office Closed Monday");
		// Equal first and last index means this summary appears once, on its own row only.
		assertEquals(rss.indexOf("Sign up at the welcome desk."), rss.lastIndexOf("Sign up at the welcome desk."));
		assertFlags(View.VISIBLE, View.VISIBLE, View.VISIBLE);
		String page = device.step("tap:Office Closed Monday");
		assertTrue(page, page.contains("screen: BrowserActivity\n  Office Closed Monday\n"));
		// A view's context may be a wrapper, so bases are unwrapped until the Activity is reached
		// and its intent read.
		Context context = device.find("Office Closed Monday").getContext();
		while (!(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		String html = ((Activity) context).getIntent().getStringExtra("content");
		assertTrue(html, html.contains("<title>Office Closed Monday</title>")
				&& html.contains("<a class=\"tcaPostHeaderUrl\" href=\"http://church.example/news/office-closed\">Office Closed Monday</a>"));
		// The page must not pick up another item's text, a literal "null" from a missing field, or
		// an unreplaced template marker.
		assertFalse(html, html.contains("welcome desk") || html.contains("null") || html.contains("<%"));
		device.step("back");
		// Only the tapped item, the third row, has its flag hidden.
		assertFlags(View.VISIBLE, View.VISIBLE, View.INVISIBLE);
		// Read state is stored under the item's link as the key.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("rss_history", 0).getBoolean("http://church.example/news/office-closed", false));
		device.step("back");
		assertShows(device.step("tap:Atom"), "Ten Years by the River", "We celebrate ten years of worship together.", "June 3", "Meet the Interns",
				"Three students join us for the summer.", "May 20");
	}

	@Test
	public void aFeedTheServerDoesNotHaveShowsTheError()
	{
		device.launch();
		String json = "{\"handler\":\"rss\",\"url\":\"http://church.example/missing.rss\"}";
		// The handler description is passed as base64 URL-safe text with no line wraps, so it fits
		// in a single deep-link path segment.
		String error = device.step("open:sapyourappkey://sap/" + Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		assertTrue(error, error.contains("  Something went wrong\n  The content could not be loaded. Please try again later.\n"));
	}

	private void assertFlags(int... visibilities)
	{
		// Rows are taken as list children in screen order, and each flag is found by its view id.
		ListView items = (ListView) device.find("Church News").getRootView().findViewById(android.R.id.list);
		for (int i = 0; i < visibilities.length; i++)
			assertEquals(visibilities[i], items.getChildAt(i).findViewById(R.id.item_viewed_flag).getVisibility());
	}
}
