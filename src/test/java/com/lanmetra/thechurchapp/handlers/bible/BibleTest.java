package com.lanmetra.thechurchapp.handlers.bible;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.life360church.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BibleTest
{
	private final Device device = new Device(false);

	/** Explore's Bible list, then its first row: the reader on the church's Bible feed (King James, John 3). */
	private String reader()
	{
		device.launch();
		device.step("tap:More");
		device.step("tap:Explore");
		device.step("tap:Bible");
		return device.step("tap:Read the Bible");
	}

	private boolean ticked(String row)
	{
		ImageView tick = (ImageView) ((ViewGroup) device.find(row).getParent()).getChildAt(1);
		return shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.bible_menu_item_selected;
	}

	@Test
	public void readerShowsTheFeedsChapterTitledByThePage()
	{
		String reader = reader();
		assertTrue(reader, reader.contains("screen: FragmentHostActivity\n  John 3\n"));
		assertTrue(reader, reader.contains("  1 There was a man of the Pharisees, named Nicodemus, a ruler of the Jews.\n  2 For God so loved the world"));
		assertTrue(((List<?>) Device.server("requests")).contains("GET http://audio-bible.example/bible/auto/ENG/KJV/JHN/3"));
	}

	@Test
	public void pickingABookAndChapterLoadsItInTheReader()
	{
		reader();
		String books = device.step("tap:#actionbar_title");
		assertTrue(books, books.contains("opened: FragmentHostActivity"));
		assertTrue(books, books.contains("  Books\n  Translations\n  Genesis\n  Psalms\n  John\n"));
		assertTrue(ticked("John"));
		assertFalse(ticked("Genesis"));
		String chapters = device.step("tap:Psalms");
		assertTrue(chapters, chapters.contains("  Psalms\n  Chapter 1\n  Chapter 2\n  Chapter 3\n"));
		assertTrue("another book starts at its first chapter", ticked("Chapter 1"));
		String psalm = device.step("tap:Chapter 2");
		assertTrue(psalm, psalm.contains("screen: FragmentHostActivity\n  Psalms 2\n"));
		assertTrue(psalm, psalm.contains("  1 Why do the heathen rage, and the people imagine a vain thing?\n"));
	}

	@Test
	public void pickingATranslationLoadsItsTextOfTheSameChapter()
	{
		reader();
		device.step("tap:#actionbar_title");
		String translations = device.step("tap:Translations");
		assertTrue(translations, translations.contains("  English\n  King James Version\n  World English Bible\n  Español\n  Reina-Valera 1909\n"));
		assertTrue(ticked("King James Version"));
		assertFalse(ticked("World English Bible"));
		String juan = device.step("tap:Reina-Valera 1909");
		assertTrue(juan, juan.contains("screen: FragmentHostActivity\n  Juan 3\n"));
		assertTrue(juan, juan.contains("  2 Porque de tal manera amó Dios al mundo"));
	}

	@Test
	public void listenPlaysTheBooksPlaylistFromTheChapter()
	{
		reader();
		String player = device.step("tap:Listen");
		assertTrue(player, player.contains("screen: NowPlayingActivity\n  John 3\n  King James Version\n"));
		List<?> requests = (List<?>) Device.server("requests");
		int playlist = requests.lastIndexOf("GET http://audio-bible.example/bible/playlist/ENG/KJV/JHN.xml?playlist=true&dam_id=ENGKJVN2DA");
		assertTrue(requests.toString(), playlist > 0);
		assertEquals("GET http://audio-bible.example/audio/ENG/KJV/JHN/3.mp3", requests.get(playlist + 1));
	}
}
