/*
 * Feeds hand-written XML and JSON straight into the TableHandler and GridHandler parsers, with no
 * UI involved, and checks the parsed header, the rows and the handlers built for those rows. The
 * shared XML is built to test precedence: Android-specific elements against generic ones, the
 * double-image namespace, an unknown handler name, and dates written with different offsets. parse
 * passes the handler to its own parser as the target, so the same object comes back filled.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TableParserTest
{
	/**
	 * Row A has both an Android-specific and a generic version of its name, handler and link; B
	 * has an unknown handler and no icon or date; C has only a date, so anything B sets must not
	 * leak into C.
	 */
	private static final String XML = "<data xmlns:d=\"http://dashboard.thechurchapp.org/platform/feeds/schemas/double/\"><header><title>T</title><tabletitle>TT</tabletitle>"
			+ "<firstfeatured><handlerandroid>rss</handlerandroid><handler>plain</handler><link>http://h/f.rss</link><title>F</title></firstfeatured>"
			+ "<banner><image>http://h/b.png</image></banner></header><table>"
			+ "<row><nameandroid>A1</nameandroid><name>A</name><icon>http://h/a.png</icon><d:icon>http://h/a2.png</d:icon><handler>plain</handler>"
			+ "<handlerandroid>grid</handlerandroid><linkandroid>http://h/g.xml</linkandroid><link>http://h/p.xml</link><short_url>http://h/s</short_url>"
			+ "<date>2025-05-16T08:00:00-0400</date></row>"
			+ "<row><name>B</name><position>7</position><handler>hologram</handler><link>http://h/x</link></row>"
			+ "<row><name>C</name><date>2025-04-18T12:00:00Z</date></row></table></data>";

	/**
	 * The handler is both the owner of the parser and the receiver of what it parses, so no
	 * separate result object exists.
	 */
	private static TableHandler parse(TableHandler handler, String xml) throws Exception
	{
		handler.getParser().parse(xml, handler);
		return handler;
	}

	@Test
	public void androidElementsWinAndRowsDoNotCarryOverAndTheFirstHeaderSlotFixesItsStyle() throws Exception
	{
		TableHandler table = parse(new TableHandler(), XML);
		assertEquals("T", table.getHeaderTitle());
		assertEquals("TT", table.tableTitle);
		// The featured slot comes first in the header and fixes its style, so the banner element
		// after it is not taken.
		assertTrue(table.hasFeaturedItems() && !table.hasBanner());
		assertTrue(table.getHeaderItem(1).getNavigationHandler() instanceof RssHandler);
		TableRow a = table.tableRows.get(0), b = table.tableRows.get(1), c = table.tableRows.get(2);
		assertEquals("A1", a.getName());
		// handlerandroid grid and linkandroid win over the generic plain handler and link, and the
		// short_url moves onto the built handler.
		NavigationHandler grid = (NavigationHandler) a.getHandler();
		assertTrue(grid instanceof GridHandler);
		assertEquals("http://h/g.xml", grid.getFeedSource());
		assertEquals("http://h/s", grid.getShortUrl().toString());
		assertEquals("http://h/a.png", a.getThumbnailUrl().toString());
		// The -0400 offset is applied, so the stored instant is four hours later in UTC than the
		// clock time written in the row.
		assertEquals(1747396800000L, a.getDate().getTime());
		assertEquals("7", b.getPosition());
		// hologram names no known handler, so row B gets a null handler rather than an error.
		assertNull(b.getHandler());
		assertNull(b.getThumbnailUrl());
		assertNull(b.getDate());
		assertEquals(1744977600000L, c.getDate().getTime());
		// C's position is null or empty, not B's 7, because each row starts with blank fields.
		assertTrue(c.getPosition() == null || c.getPosition().isEmpty());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void highDensityScreensTakeTheDoubleImage() throws Exception
	{
		// On an xhdpi screen the d:icon from the double namespace replaces the plain icon, giving
		// a2.png instead of a.png.
		assertEquals("http://h/a2.png", parse(new TableHandler(), XML).tableRows.get(0).getThumbnailUrl().toString());
	}

	@Test
	public void gridTitlePositionAndTheImageBeforeTheIcon() throws Exception
	{
		String rows = "<row><title>I</title><icon>http://h/i.png</icon><image>http://h/m.png</image></row><row><title>J</title><icon>http://h/j.png</icon></row>";
		// Title position none hides the titles entirely, while overlay shows them but not below
		// the image.
		GridHandler none = (GridHandler) parse(new GridHandler(), "<data><table><tablesettings><grid-titleposition>none</grid-titleposition></tablesettings>" + rows + "</table></data>");
		assertFalse(none.isRowTitleVisible || none.isRowTitleBelow);
		// A grid row that has both an image and an icon takes the image; row J has only an icon,
		// so it falls back to that icon.
		assertEquals("http://h/m.png", none.tableRows.get(0).getThumbnailUrl().toString());
		assertEquals("http://h/j.png", none.tableRows.get(1).getThumbnailUrl().toString());
		GridHandler overlay = (GridHandler) parse(new GridHandler(), "<data><table><tablesettings><grid-titleposition>overlay</grid-titleposition></tablesettings>" + rows + "</table></data>");
		assertTrue(overlay.isRowTitleVisible && !overlay.isRowTitleBelow);
		assertEquals("J", overlay.tableRows.get(1).getName());
	}

	@Test
	public void jsonFeedReadsTheHeaderItemsImagesDatesAndActionsAndListStyleChoosesTheHandler()
	{
		TableHandler table = new TableHandler();
		table.parseJson("{\"title\":\"TT\",\"selectedIndex\":1,\"header\":{\"title\":\"T\",\"style\":\"Featured\",\"items\":[{\"title\":\"F\","
				+ "\"images\":[{\"url\":\"http://h/f.png\",\"width\":160}],\"actions\":{\"handler\":\"more\",\"url\":\"http://h/m.xml\"}}]},"
				+ "\"items\":[{\"title\":\"A\",\"subtitle\":\"a\",\"date\":\"2025-06-05T12:00:00Z\",\"images\":[{\"url\":\"http://h/64.png\",\"width\":64},"
				+ "{\"url\":\"http://h/256.png\",\"width\":256}],\"actions\":[{\"handler\":\"rss\",\"url\":\"http://h/f.rss\"}]},{\"title\":\"B\"}]}");
		assertEquals("T", table.getHeaderTitle());
		assertEquals("TT", table.tableTitle);
		assertEquals(1, table.selectedIndex);
		assertTrue(table.hasFeaturedItems());
		// Only a 160-wide image exists, so asking for 320 still returns it.
		assertEquals("http://h/f.png", table.getHeaderItem(0).getImageUrl(320).toString());
		TableRow a = table.tableRows.get(0);
		assertEquals("a", a.getAlternative());
		assertEquals(1749124800000L, a.getDate().getTime());
		// Asking for 200 returns the 256 image because 64 is too narrow, and asking for 56 returns
		// the 64 image.
		assertEquals("http://h/256.png", a.getOptimalUrlForWidth(200).toString());
		assertEquals("http://h/64.png", a.getOptimalUrlForWidth(56).toString());
		assertTrue(a.getHandler() instanceof RssHandler);
		// Item B has no actions, so no handler is built for it.
		assertNull(table.tableRows.get(1).getHandler());
		com.google.gson.JsonObject list = new com.google.gson.JsonParser().parse("{\"handler\":\"list\",\"style\":\"grid\",\"url\":\"http://h/g.xml\"}").getAsJsonObject();
		// A list handler with the grid style is built as a GridHandler, so the style, not just the
		// handler name, chooses the class.
		assertTrue(NavigationHandler.CreateHandler(list) instanceof GridHandler);
	}
}
