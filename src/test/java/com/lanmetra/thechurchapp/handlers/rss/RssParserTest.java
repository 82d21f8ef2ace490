/*
 * Feeds RSS and Atom strings to RssParser with a fresh RssHandler and checks the items it
 * collects. The tests check which element supplies each item's body, summary, link, author and
 * date, and what a missing field falls back to. They also check how toHtml renders an item into a
 * page.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest
{
	private static RssHandler parse(String feed)
	{
		// A new handler per parse, so messages and title start empty.
		RssHandler handler = new RssHandler();
		new RssParser().parse(feed, handler);
		return handler;
	}

	@Test
	public void rssItemsTakeTheirOwnFieldsAndTheEncodedBodyFirst()
	{
		RssHandler rss = parse("<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>N</title>"
				+ "<item><title>A</title><link>http://h/a</link><description>short</description><content:encoded>&lt;p&gt;full 100%&lt;/p&gt;</content:encoded>"
				+ "<dc:creator>Ann</dc:creator><pubDate>Sun, 01 Jun 2025 08:00:00 -0400</pubDate></item>"
				+ "<item><title>B</title><description>only</description></item></channel></rss>");
		assertEquals("N", rss.title);
		RssItem a = rss.messages.get(0), b = rss.messages.get(1);
		// The content:encoded body is taken first, its escaped markup decoded once, while
		// description becomes the summary.
		assertEquals("<p>full 100%</p>", a.getBody());
		assertEquals("short", a.getSummary());
		assertEquals(1748779200000L, a.getPubDate().getTime());
		String page = a.toHtml();
		assertTrue(page, page.contains("<title>A</title>") && page.contains("href=\"http://h/a\">A</a></h1>") && page.contains(">Ann</div>")
				&& page.contains(">June 01, 2025</div>") && page.contains("<p>full 100&#37;</p>"));
		// Without encoded content the description becomes the body, a missing author is an empty
		// string, a missing date is null, and the guid falls back to the title.
		assertEquals("only", b.getBody());
		assertEquals("", b.getAuthor());
		assertNull(b.getPubDate());
		assertEquals("B", b.getGuid());
	}

	@Test
	public void atomEntriesTakeTheAlternateLinkOrTheLinkTextAndTheirDates()
	{
		RssHandler atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>A</title><link rel=\"alternate\" href=\"http://h/a\"/>"
				+ "<link rel=\"enclosure\" href=\"http://h/a.mp3\"/><content>full</content><author><name>Ann</name></author>"
				+ "<published>2025-06-03T12:00:00+0000</published></entry><entry><title>B</title><link>http://h/b</link></entry>"
				+ "<entry><title>C</title><link href=\"http://h/c\"/><summary>short</summary></entry></feed>");
		RssItem a = atom.messages.get(0), b = atom.messages.get(1);
		// The rel="alternate" link wins over the enclosure, and author comes from the nested name
		// element.
		assertEquals("http://h/a", a.getLink().toString());
		assertEquals("Ann", a.getAuthor());
		assertEquals("full", a.getBody());
		assertEquals(1748952000000L, a.getPubDate().getTime());
		// A link with no href takes its text as the URL.
		assertEquals("http://h/b", b.getLink().toString());
		assertNull(b.getBody());
		// A null body still renders an empty content div rather than the text "null".
		assertTrue(b.toHtml().contains("<div class=\"tcaPostContent\">\n\n</div>"));
		RssItem c = atom.messages.get(2);
		assertEquals("a link without rel is the alternate one", "http://h/c", c.getLink().toString());
		assertEquals("short", c.getDescription());
	}
}
