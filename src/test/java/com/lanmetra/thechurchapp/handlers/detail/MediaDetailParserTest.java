/*
 * Checks MediaDetailParser and MediaDetailHandler without any screen. parse() wraps a content
 * fragment in a data document, with namespaces that mark double-density and tablet variants. Tests
 * then read image choice, button lists, sharing and media fields, and one test uses the handler's
 * JSON path instead. Qualifier changes made through RuntimeEnvironment stay in force for the rest
 * of a test, so assertions after them depend on their order.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaDetailParserTest
{
	/**
	 * The double and ipad prefixes are bound to subpaths of this base, and the parser tells image
	 * variants apart by that namespace.
	 */
	private static final String SCHEMAS = "http://dashboard.thechurchapp.org/platform/feeds/schemas/";

	private static MediaDetailHandler parse(String content)
	{
		MediaDetailHandler handler = new MediaDetailHandler();
		// A title is always present, so each fragment only adds the fields under test.
		new MediaDetailParser().parse("<data><content xmlns:double=\"" + SCHEMAS + "double/\" xmlns:ipad=\"" + SCHEMAS + "ipad/\">"
				+ "<title>T</title>" + content + "</content></data>", handler);
		return handler;
	}

	@Test
	public void posterFollowsTheScreenDensityAndSizeAndAlbumArtComesFirstForThePlayer()
	{
		MediaDetailHandler handler = parse("<image>http://h/i.png</image><posterimage>http://h/p.png</posterimage>"
				+ "<double:posterimage>http://h/p2.png</double:posterimage><ipad:posterimage>http://h/pad.png</ipad:posterimage>"
				+ "<albumart>http://h/a.png</albumart>");
		// At default density, the plain poster wins over the image element. With true, the album
		// art comes first.
		assertEquals("http://h/p.png", handler.getImageUrl(false, 320).toString());
		assertEquals("http://h/a.png", handler.getImageUrl(true, 320).toString());
		// At xhdpi, the double: poster is chosen.
		RuntimeEnvironment.setQualifiers("xhdpi");
		assertEquals("http://h/p2.png", handler.getImageUrl(false, 320).toString());
		// Tablet qualifiers pick the ipad: poster over the double one.
		RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp-xlarge-mdpi");
		assertEquals("http://h/pad.png", handler.getImageUrl(false, 320).toString());
	}

	@Test
	public void buttonsTakeTheAndroidHandlerAndLinkInEitherOrderAndEachButtonStartsAfresh()
	{
		// Button One gives handlerandroid before handler but link before linkandroid, so the
		// Android value wins whatever its order. Button Two must not inherit any of One's values.
		MediaDetailHandler handler = parse("<prebuttons>"
				+ "<button><name>One</name><handlerandroid>externalBrowser</handlerandroid><handler>internalBrowser</handler>"
				+ "<link>http://h/other</link><linkandroid>http://h/android</linkandroid></button>"
				+ "<button><name>Two</name><handler>plain</handler><link>http://h/two.xml</link></button></prebuttons>"
				+ "<postbuttons><button><name>Three</name><handler>phone</handler><link>tel:5550100</link></button></postbuttons>");
		// Index 0 is the prebuttons group and index 1 the postbuttons group.
		List<NavigationItem> pre = handler.getButtons(0);
		assertEquals(2, pre.size());
		assertButton(pre.get(0), "One", ExternalBrowserHandler.class, "http://h/android");
		// The "plain" handler becomes a TableHandler.
		assertButton(pre.get(1), "Two", TableHandler.class, "http://h/two.xml");
		assertEquals(1, handler.getButtons(1).size());
		assertButton(handler.getButtons(1).get(0), "Three", PhoneHandler.class, "tel:5550100");
	}

	private static void assertButton(NavigationItem item, String name, Class<?> type, String link)
	{
		// Checks the name, the exact handler class and the handler's feed source.
		NavigationHandler target = item.getNavigationHandler();
		assertEquals(name, item.getName());
		assertEquals(type, target.getClass());
		assertEquals(link, target.getFeedSource());
	}

	@Test
	public void jsonFeedShowsTheDateFirstAndFillsMediaButtonsAndActionSheet()
	{
		MediaDetailHandler handler = new MediaDetailHandler();
		handler.parseJson("{\"title\":\"T\",\"date\":\"2025-03-09T12:00:00+0000\",\"extraSubtitles\":[\"Row\"],"
				+ "\"media\":[{\"url\":\"http://h/v.mp4\",\"format\":\"mp4\"},{\"url\":\"http://h/a.mp3\",\"format\":\"mp3\",\"downloadable\":false}],"
				+ "\"itemGroups\":[{\"items\":[{\"title\":\"Notes\",\"actions\":[{\"handler\":\"internalBrowser\",\"url\":\"http://h/n.html\"}]}]}],"
				+ "\"actionSheet\":{\"items\":[{\"actions\":[{\"handler\":\"defaultShare\",\"body\":\"B\",\"url\":\"http://h/s\"}]}]}}");
		// The formatted date is subtitle 0 and shifts the extraSubtitles up by one; past the end,
		// null is returned.
		assertEquals("March 9, 2025", handler.getExtraSubtitle(0));
		assertEquals("Row", handler.getExtraSubtitle(1));
		assertNull(handler.getExtraSubtitle(2));
		// Audio and video are picked by format. The mp3 entry's downloadable:false is what
		// isDownloadable reports.
		assertEquals("http://h/a.mp3", handler.getAudioUrl().toString());
		assertFalse(handler.isDownloadable());
		assertEquals("http://h/v.mp4", handler.getVideoUrl().toString());
		// The itemGroups items become the buttons of group 0.
		assertButton(handler.getButtons(0).get(0), "Notes", InternalBrowserHandler.class, "http://h/n.html");
		// The share text is the body, a space, then the URL.
		assertEquals("B http://h/s", handler.sharingData.createShareIntent().getStringExtra("android.intent.extra.TEXT"));
	}

	@Test
	public void sharingActionSheetAndMediaRules()
	{
		MediaDetailHandler handler = parse("<audio>rtsp://h/live</audio><duration>12.3456</duration><video>http://h/watch</video>"
				+ "<sharing><twitter><url>http://h/t</url><post>Post</post></twitter>"
				+ "<email><subject>Subject</subject><body>Body</body></email><buy><url>http://h/buy</url></buy></sharing>"
				+ "<actionsheet><action><handler>defaultShare</handler><body>Listen</body><raw_url>http://h/s</raw_url></action></actionsheet>");
		assertEquals("http://h/t", handler.sharing.twitterUrl.toString());
		assertEquals("Post", handler.sharing.twitterPost);
		assertEquals("Subject", handler.sharing.emailSubject);
		assertEquals("Body", handler.sharing.emailBody);
		assertEquals("http://h/buy", handler.sharing.buyUrl.toString());
		assertTrue(handler.hasActionSheetData());
		// The XML action sheet takes its link from raw_url and builds the same body-plus-URL text.
		assertEquals("Listen http://h/s", handler.sharingData.createShareIntent().getStringExtra("android.intent.extra.TEXT"));
		assertEquals("rtsp://h/live", handler.getAudioUrl().toString());
		// With no downloadable flag in the feed, this rtsp audio still reports not downloadable.
		assertFalse(handler.isDownloadable());
		// Worked example: 12.3456 seconds is 12345.6 ms, and the fraction is dropped, giving 12345
		// and not 12346.
		assertEquals(12345, handler.getDurationMsec());
		// The video link is held unresolved, exactly as written.
		assertEquals("http://h/watch", handler.unresolvedVideoUrl.toString());

		// An empty content element leaves sharing and media null and reports no action sheet and
		// no audio.
		MediaDetailHandler bare = parse("");
		assertNull(bare.sharing);
		assertFalse(bare.hasActionSheetData());
		assertNull(bare.media);
		assertFalse(bare.hasAudio());
		// A feed without a content element must throw a RuntimeException. The AssertionError is
		// not caught here, so a parse that succeeds fails the test.
		try
		{
			new MediaDetailParser().parse("<data><header><title>T</title></header></data>", new MediaDetailHandler());
			throw new AssertionError("a feed without content parsed");
		}
		catch (RuntimeException expected)
		{
		}
	}
}
