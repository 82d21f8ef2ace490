/*
 * Drives the app end to end through Device by tapping More, Explore and Bible to reach the reader.
 * Each test then checks the text report that a step returns, along with the request list the
 * device's server recorded. Steps depend on order: every test calls reader() first, and later taps
 * assume the reader is on screen.
 */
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BibleTest
{
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own device.
	 */
	private final Device device = new Device(false);

	/** Explore's Bible list, then its first row: the reader on the church's Bible feed (King James, John 3). */
	private String reader()
	{
		device.launch();
		device.step("tap:More");
		device.step("tap:Explore");
		device.step("tap:Bible");
		// Only the report of the last tap is returned; the earlier steps just navigate.
		return device.step("tap:Read the Bible");
	}

	/** Takes the step and checks that its report shows the text. */
	private void see(String step, String text)
	{
		String report = device.step(step);
		assertTrue(report, report.contains(text));
	}

	private boolean ticked(String row)
	{
		// Assumes the row's parent layout holds the check image at child index 1; a layout change
		// there breaks every tick check.
		ImageView tick = (ImageView) ((ViewGroup) device.find(row).getParent()).getChildAt(1);
		// Compares the resource the drawable was created from, so a row counts as ticked only when
		// it shows the selected drawable.
		return shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.bible_menu_item_selected;
	}

	@Test
	public void readerShowsTheFeedsChapterTitledByThePage()
	{
		String reader = reader();
		// The page title is the book and chapter from the feed, not "Bible".
		assertTrue(reader, reader.contains("screen: FragmentHostActivity\n  John 3\n"));
		assertTrue(reader, reader.contains("  1 There was a man of the Pharisees, named Nicodemus, a ruler of the Jews.\n  2 For God so loved the world"));
		// The reader builds its text request from the feed's language, version, book and chapter.
		assertTrue(((List<?>) Device.server("requests")).contains("GET http://audio-bible.example/bible/auto/ENG/KJV/JHN/3"));
	}

	@Test
	public void pickingABookAndChapterLoadsItInTheReader()
	{
		reader();
		// Tapping the action bar title opens the picker, and John is ticked because it is the
		// loaded book.
		see("tap:#actionbar_title", "  Books\n  Translations\n  Genesis\n  Psalms\n  John\nopened: FragmentHostActivity");
		assertTrue(ticked("John") && !ticked("Genesis"));
		see("tap:Psalms", "  Psalms\n  Chapter 1\n  Chapter 2\n  Chapter 3\n");
		see("back", "  Books\n  Translations\n  Genesis\n  Psalms\n  John\n");
		see("tap:Psalms", "  Psalms\n  Chapter 1\n  Chapter 2\n  Chapter 3\n");
		// After switching books, the picker ticks chapter 1 rather than carrying over chapter 3.
		assertTrue("another book starts at its first chapter", ticked("Chapter 1") && !ticked("Chapter 3"));
		see("tap:Chapter 2", "screen: FragmentHostActivity\n  Psalms 2\n  Psalms 2\n  Psalms 2\n  1 Why do the heathen rage");
	}

	@Test
	public void pickingATranslationLoadsItsTextOfTheSameChapter()
	{
		reader();
		device.step("tap:#actionbar_title");
		see("tap:Translations", "  English\n  King James Version\n  World English Bible\n  Español\n  Reina-Valera 1909\n");
		assertTrue(ticked("King James Version") && !ticked("World English Bible"));
		// A new translation keeps the book and chapter, and the title comes back in that
		// translation's language.
		see("tap:Reina-Valera 1909", "screen: FragmentHostActivity\n  Juan 3\n  Juan 3\n  Juan 3\n  1 Y había un hombre de los Fariseos");
	}

	@Test
	public void listenPlaysTheBooksPlaylistFromTheChapter()
	{
		reader();
		see("tap:Listen", "screen: NowPlayingActivity\n  John 3\n  King James Version\n");
		List<?> requests = (List<?>) Device.server("requests");
		// lastIndexOf finds the latest playlist fetch. The chapter's mp3 must be the very next
		// request, so the audio starts at the chapter and not at the book's start.
		int playlist = requests.lastIndexOf("GET http://audio-bible.example/bible/playlist/ENG/KJV/JHN.xml?playlist=true&dam_id=ENGKJVN2DA");
		assertTrue(requests.toString(), playlist > 0);
		assertEquals("GET http://audio-bible.example/audio/ENG/KJV/JHN/3.mp3", requests.get(playlist + 1));
	}
}
