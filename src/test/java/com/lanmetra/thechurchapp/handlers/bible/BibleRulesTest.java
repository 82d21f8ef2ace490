/*
 * Checks the Bible handler's rules directly, without driving screens. feed() runs a small XML feed
 * through BibleXmlParser into a new BibleHandler, and each test then reads the handler's public
 * fields or calls its update methods. The translation, book and chapter JSON parsers are checked
 * on short inline documents. These include entries that lack fields and bodies that are not JSON
 * at all.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BibleRulesTest
{
	/**
	 * Builds a data document with the organization id padded by spaces and the chapter value
	 * inserted verbatim, fixed to ENG and KJV. Each call returns a new handler, so no test sees
	 * another's state.
	 */
	private static BibleHandler feed(String chapterToLoad)
	{
		BibleHandler handler = new BibleHandler();
		new BibleXmlParser().parse("<data><organizationid> 12 </organizationid><organization>Org</organization><chaptertoload>" + chapterToLoad
				+ "</chaptertoload><languagetoload>ENG</languagetoload><versiontoload>KJV</versiontoload></data>", handler);
		return handler;
	}

	@Test
	public void chapterToLoadGivesBookAndChapterFromItsSixthAndSeventhPartsElseMarkOne()
	{
		BibleHandler handler = feed("http://audio-bible.example/bible/chapter/JHN/3");
		// Joining every field into one string makes a failure show all of them at once. The
		// expected "12" shows that the padded id is trimmed, and that a load sets
		// shouldReloadBibleText.
		assertEquals("12 ENG KJV JHN 3 true", handler.organizationId + " " + handler.language + " " + handler.version + " " + handler.book + " "
				+ handler.chapter + " " + handler.shouldReloadBibleText);
		// Split on "/", the full link gives the parts http:, empty, host, bible, chapter, JHN and
		// 3, so the sixth and seventh parts are JHN and 3. "JHN/3" has only two parts, so the
		// handler falls back to Mark 1.
		handler = feed("JHN/3");
		assertEquals("Mark 1", handler.book + " " + handler.chapter);
	}

	@Test
	public void chapterLinkSetsTheTitleAndPlaylistLinkTheChapterShortLinksAreIgnored()
	{
		BibleHandler handler = feed("http://audio-bible.example/bible/chapter/JHN/3");
		// Until a chapter link arrives, the title is the generic "Bible".
		assertEquals("Bible", handler.getDisplayName());
		// The book and chapter are the third and fourth colon parts, and %20 is decoded, so the
		// title becomes "1 John 4".
		handler.UpdateFromChapter("fcbhbible:newchapter:1%20John:4");
		assertEquals("1 John 4", handler.getDisplayName());
		// A chapter link with only a book part is ignored, and the previous title stays.
		handler.UpdateFromChapter("fcbhbible:newchapter:Jude");
		assertEquals("1 John 4", handler.getDisplayName());

		// The language, version, book and chapter come from colon parts three to six, and the
		// PARAMETERS= prefix is stripped from the last part.
		handler.UpdateFromPlaylist("fcbhbible:playlist:SPA:RVR:PSA:23:PARAMETERS=dam_id=SPARVRO2DA");
		assertEquals("SPA RVR PSA 23 dam_id=SPARVRO2DA", handler.language + " " + handler.version + " " + handler.book + " " + handler.chapter + " "
				+ handler.parameters);
		// A playlist link without a PARAMETERS part changes nothing: the Spanish values from the
		// previous link remain.
		handler.UpdateFromPlaylist("fcbhbible:playlist:ENG:KJV:JHN:3");
		assertEquals("SPA PSA 23", handler.language + " " + handler.book + " " + handler.chapter);
	}

	/**
	 * Builds one version object where name fills the volume name, version code and English version
	 * name. extra is spliced in before "sku", and tests can remove "sku" afterwards to make an
	 * entry incomplete.
	 */
	private static String translation(String code, String name, String extra)
	{
		return "{\"dam_id\":\"d\",\"fcbh_id\":\"f\",\"volume_name\":\"" + name + "\",\"status\":\"live\",\"expiration\":\"\",\"language_code\":\"" + code
				+ "\",\"language_name\":\"n\",\"language_english\":\"e\",\"language_iso\":\"i\",\"language_iso_name\":\"n\",\"version_code\":\"" + name
				+ "\",\"version_english\":\"" + name + "\",\"collection_code\":\"NT\",\"collection_name\":\"NT\",\"updated_on\":\"\",\"right_to_left\":\"false\""
				+ extra + ",\"sku\":\"s\",\"media\":\"audio\",\"media_type\":\"Drama\",\"delivery\":[\"mobile\"]}";
	}

	@Test
	public void translationsAreGroupedByLanguageAndIncompleteEntriesDropped()
	{
		// The third language has only a name and must be dropped. Spanish has an empty delivery
		// list and no media.
		String languages = "\"languages\":[{\"language_name\":\"English\",\"english_name\":\"English\",\"language_code\":\"ENG\",\"language_iso\":\"eng\","
				+ "\"language_iso_name\":\"English\",\"media\":[\"audio\"]},{\"language_name\":\"Español\",\"english_name\":\"Spanish\","
				+ "\"language_code\":\"SPA\",\"language_iso\":\"spa\",\"language_iso_name\":\"Spanish\",\"delivery\":[]},{\"language_name\":\"x\"}]";
		// WEB has its sku removed, so English keeps only KJV and the expected count for English is
		// 1.
		String versions = "\"versions\":{\"ENG\":[" + translation("ENG", "KJV", "") + "," + translation("ENG", "WEB", "").replace(",\"sku\":\"s\"", "")
				+ "],\"SPA\":[" + translation("SPA", "RVR", "") + "]}";
		List<BibleVersion> list = new BibleTranslationVersionParser().parse("{\"translations\":{" + languages + "," + versions + "}}");
		assertEquals(2, list.size());
		// English has no delivery field and still reports an empty list, while its media list is
		// kept as given.
		assertEquals("English [audio] [] 1 KJV", list.get(0).language.languageName + " " + list.get(0).language.media + " " + list.get(0).language.delivery
				+ " " + list.get(0).translations.size() + " " + list.get(0).translations.get(0).versionName);
		// The version's delivery list comes from the translation helper, not from its language.
		assertEquals("Español 1 RVR SPA [mobile]", list.get(1).language.languageName + " " + list.get(1).translations.size() + " "
				+ list.get(1).translations.get(0).versionCode + " " + list.get(1).translations.get(0).languageCode + " " + list.get(1).translations.get(0).delivery);
		// A body that is not JSON gives null rather than an exception.
		assertNull(new BibleTranslationVersionParser().parse("<html>not found</html>"));
	}

	@Test
	public void booksAndChaptersKeepCompleteEntriesOnly()
	{
		// Whitespace around the JSON is accepted. The GEN entry lacks dam_id, order and chapter
		// count, so only JHN survives.
		List<BibleBook> books = new BibleBookParser().parse(" {\"books\":[{\"dam_id\":\"d\",\"book_id\":\"JHN\",\"book_name\":\"John\",\"book_order\":\"43\","
				+ "\"number_of_chapters\":\"21\"},{\"book_id\":\"GEN\",\"book_name\":\"Genesis\"}]} ");
		assertEquals("1 JHN John", books.size() + " " + books.get(0).bookId + " " + books.get(0).bookName);
		// Chapter 4 has no "default" field and is dropped, leaving chapter 3 alone.
		List<BibleChapter> chapters = new BibleChapterParser().parse("{\"chapters\":[{\"chapter_id\":\"3\",\"chapter_name\":\"Chapter 3\",\"default\":\"false\"},"
				+ "{\"chapter_id\":\"4\",\"chapter_name\":\"Chapter 4\"}]}");
		assertEquals("1 3 Chapter 3", chapters.size() + " " + chapters.get(0).chapterId + " " + chapters.get(0).chapterName);
		// Valid JSON without a chapters array gives an empty list, whereas text that is not JSON
		// gives null, as the next line shows.
		assertEquals(0, new BibleChapterParser().parse("{\"error\":\"no such book\"}").size());
		assertNull(new BibleBookParser().parse("not found"));
	}
}
