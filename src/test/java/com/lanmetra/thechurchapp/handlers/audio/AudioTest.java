/*
 * Robolectric tests that drive the app's audio handler through a scripted Device, plus direct
 * calls to AudioPlayer, AudioParser, AudioTrackStore and PlayTrackingData. The scripted tests open
 * a handler link, step the device with tap, wait, key and notification commands, and check the
 * text report each step returns. Elapsed times are read back from that report by elapsed(). Server
 * requests are counted only from the log index captured when the test object is built. The @After
 * method resets the app's static player, icon, media map and image cache so that no test depends
 * on the order the tests run in.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;

import com.google.android.exoplayer2.o;
import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	/**
	 * Base URL of every feed and track; link() appends the feed name, and the counted request
	 * strings repeat it.
	 */
	private static final String AUDIO = "http://church.example/audio/";

	private final Device device = new Device(false);
	/**
	 * Size of the server's shared request log before this test; requests() slices from here so
	 * requests made by earlier tests in the same JVM are not counted.
	 */
	private final int earlier = ((List<?>) Device.server("requests")).size();

	/** The player, the library and the menu icon are the app's statics: each test leaves them as a fresh start finds them. */
	@After
	public void release()
	{
		AudioPlayer.pause();
		AudioPlayer.release();
		AppInfo.setNowPlayingIcon((Drawable) null);
		// Clears the per-URL media lengths that queue() registers, so a later test does not play
		// with this test's lengths.
		o.MEDIA.clear();
		ImageLoader.clearCache();
	}

	/** Launches the app and opens a link to the handler with that feed. */
	private String open(String handler, String feed)
	{
		device.launch();
		return link(handler, feed);
	}

	/** A link to the handler with that feed, as a row or button anywhere in the app opens it. */
	private String link(String handler, String feed)
	{
		String json = "{\"handler\":\"" + handler + "\",\"url\":\"" + AUDIO + feed + "\"}";
		return device.step("open:sapyourappkey://sap/" + Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
	}

	private static void assertShows(String screen, String... texts)
	{
		// Every text must appear; the failure message carries the whole screen so a mismatch shows
		// what was there instead.
		for (String text : texts)
			assertTrue(text + " in\n" + screen, screen.contains(text));
	}

	/** The requests the server got during this test. */
	private List<?> requests()
	{
		List<?> all = (List<?>) Device.server("requests");
		// A view over the live log, built on each call so it also covers requests made since the
		// last call.
		return all.subList(earlier, all.size());
	}

	private int count(String request)
	{
		int n = 0;
		for (Object made : requests())
			n += made.toString().startsWith(request) ? 1 : 0;
		return n;
	}

	/** The elapsed time the screen shows, in seconds. */
	private static int elapsed(String screen)
	{
		// Takes the time on its own line that is followed by the remaining-time line starting with
		// '-'; "\n  01:05\n  -" gives 1*60+5 = 65 seconds.
		Matcher time = Pattern.compile("\n  (\\d\\d):(\\d\\d)\n  -").matcher(screen);
		assertTrue(screen, time.find());
		return Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2));
	}

	@Test
	public void feedPlaysFromItsFirstTrackOnToTheNextAndASingleTrackEndsAllDone()
	{
		String first = open("audio", "sermons.xml");
		assertShows(first, "screen: NowPlayingActivity\n  Week 1: Beginnings\n  Pastor Dan\n", "  -00:0");
		// Waits until the elapsed time reaches 13 seconds, after which the report already shows
		// the second track of the feed.
		assertShows(device.step("wait:" + (13 - elapsed(first))), "  Week 2: Growing\n  Pastor Dan\n");
		// A new link replaces the queue with a single track; after it runs to 20 seconds elapsed,
		// Back leaves nothing to play and the All done panel shows.
		String guest = link("audio", "guest.xml");
		assertShows(guest, "  Guest Message\n  Visiting Pastor\n");
		String later = device.step("wait:3");
		assertTrue(elapsed(later) >= elapsed(guest) + 3);
		device.step("wait:" + (20 - elapsed(later)));
		assertShows(device.step("tap:Back"), "screen: NowPlayingActivity\n  All done\n  There is nothing more to play.\n");
	}

	@Test
	public void handlerNameOrSelectedIndexPicksTheStartTrack()
	{
		// The index in the handler name, "audio 1", starts the sermons feed at its second track.
		assertShows(open("audio 1", "sermons.xml"), "  Week 2: Growing\n  Pastor Dan\n");
		// With no index in the handler name, the feed itself picks the start track, here its
		// second entry.
		assertShows(link("audio", "playlist.json"), "  Closing Song\n  Worship Team\n");
		assertShows(device.step("tap:Playlist"), "  1\n  Opening Hymn\n  2\n  Closing Song\n");
	}

	@Test
	public void transportPausesSeeksScansSkipsRepeatsAndPlaysAPlaylistRow()
	{
		open("audio", "guest.xml");
		// Play toggles, so on a playing track it pauses; the unchanged time after wait:5 shows the
		// pause.
		int paused = elapsed(device.step("tap:Play"));
		assertEquals(paused, elapsed(device.step("wait:5")));
		int forward = elapsed(device.step("tap:Forward"));
		assertTrue(forward - paused == 15 || forward - paused == 16); // the time shown is that of the last tick before the pause
		// Back then jumps exactly 15 seconds back from the time Forward showed.
		assertEquals(forward - 15, elapsed(device.step("tap:Back")));
		assertEquals(10, elapsed(device.step("tap:#nowplaying_seek")));
		// Holding Forward for one second scans past 11 seconds, further than the 10 the seek bar
		// tap left.
		assertTrue(elapsed(device.step("hold:Forward:1")) > 11);
		assertTrue(elapsed(device.step("tap:Play")) > 14);

		link("audio", "sermons.xml");
		assertShows(device.step("tap:Forward"), "  Week 2: Growing\n");
		assertShows(device.step("tap:Back"), "  Week 1: Beginnings\n");
		assertShows(device.step("tap:Playlist"), "  1\n  Week 1: Beginnings\n  2\n  Week 2: Growing\n  3\n  Week 3: Sending\n");
		// The first tap on the row plays Week 2; the second tap on the row already playing pauses
		// it, which the unchanged time after wait:3 shows.
		device.step("tap:Week 2: Growing");
		device.step("tap:Week 2: Growing");
		int row = elapsed(device.step("tap:Playlist"));
		String rowPaused = device.step("wait:3");
		assertShows(rowPaused, "  Week 2: Growing\n  Pastor Dan\n");
		assertEquals(row, elapsed(rowPaused));

		link("audio", "playlist.json");
		device.step("tap:Play");
		// Repeat in the More popup cycles the mode; the popup then names the next one, Repeat all,
		// and Forward from the last track wraps to the first.
		device.step("tap:More");
		assertShows(device.step("tap:Repeat"), "popup:\n  Shuffle\n  Repeat all\n");
		assertShows(device.step("tap:Forward"), "  Opening Hymn\n");
		device.step("tap:Play");
		device.step("tap:More");
		// With repeat all the popup offers Repeat one, and Forward still moves from the last track
		// to Opening Hymn.
		assertShows(device.step("tap:Repeat all"), "popup:\n  Shuffle\n  Repeat one\n");
		assertShows(device.step("tap:Forward"), "  Opening Hymn\n");
	}
	@Test
	public void aMissingTrackIsRetriedOnceThenDroppedWithTheErrorPanel()
	{
		assertShows(open("audio", "prayer.xml"), "  Something went wrong\n  The content could not be loaded.\n");
		// Two GETs of the missing file: the first try and one retry, after which the error panel
		// shows.
		assertEquals(2, count("GET http://church.example/audio/prayer.wav"));
		// Started at index 2, the queue keeps only the first two weeks: the third track does not
		// appear in the playlist.
		link("audio 2", "sermons.xml");
		String playlist = device.step("tap:Playlist");
		assertShows(playlist, "  1\n  Week 1: Beginnings\n  2\n  Week 2: Growing\n");
		assertFalse(playlist, playlist.contains("Week 3"));
	}

	@Test
	public void serviceShowsTheTrackInItsNotificationWhoseButtonsDriveThePlayerUntilTheLastTrackEnds()
	{
		// The notification lists title, artist and its buttons in order.
		assertShows(open("audio", "sermons.xml"), "notification: Week 1: Beginnings | Pastor Dan | [Previous] | [Play] | [Next] | [Close]\n");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while it is shown.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Inflates the notification's RemoteViews to check the drawable the album art view got.
		ImageView art = (ImageView) notification.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.track_album_art);
		assertEquals(64, art.getDrawable().getIntrinsicWidth());
		assertShows(device.step("notification:Next"), "  Week 2: Growing\n", "notification: Week 2: Growing | Pastor Dan |");
		int paused = elapsed(device.step("notification:Play"));
		assertEquals(paused, elapsed(device.step("wait:5")));
		assertTrue(elapsed(device.step("notification:Play")) > paused);
		assertShows(device.step("notification:Previous"), "  Week 1: Beginnings\n");
		// Close removes the notification while the track stays on screen.
		assertShows(device.step("notification:Close"), "notification gone: Week 1: Beginnings");
		String guest = link("audio", "guest.xml");
		// A single-track queue gets no Previous or Next buttons, and the notification is removed
		// once that last track ends.
		assertShows(guest, "notification: Guest Message | Visiting Pastor | [Play] | [Close]\n");
		assertShows(device.step("wait:" + (20 - elapsed(guest))), "notification gone: Guest Message");
	}

	@Test
	public void mediaKeysDriveThePlayerAndUnpluggedHeadphonesPauseIt()
	{
		open("audio", "sermons.xml");
		int paused = elapsed(device.step("key:pause"));
		assertEquals(paused, elapsed(device.step("wait:5")));
		assertTrue(elapsed(device.step("key:play")) > paused);
		assertShows(device.step("key:next"), "  Week 2: Growing\n");
		assertShows(device.step("key:previous"), "  Week 1: Beginnings\n");
		// The noisy step stands for headphones being unplugged; the time then holds for five
		// seconds, as after a pause.
		paused = elapsed(device.step("noisy"));
		assertEquals(paused, elapsed(device.step("wait:5")));
	}

	@Test
	public void nowPlayingMenuOpensTheCurrentQueueAndANewFeedReplacesIt()
	{
		open("audio", "sermons.xml");
		// After leaving the player, the Now Playing menu entry reopens it on the same three-track
		// queue.
		device.step("back");
		assertShows(device.step("tap:Now Playing"), "screen: NowPlayingActivity\n  Week ");
		assertShows(device.step("tap:Playlist"), "  1\n  Week 1: Beginnings\n  2\n  Week 2: Growing\n  3\n  Week 3: Sending\n");
		device.step("back");
		device.step("back");
		// Opening another feed replaces that queue rather than adding to it.
		link("audio", "playlist.json");
		assertShows(device.step("tap:Playlist"), "  1\n  Opening Hymn\n  2\n  Closing Song\n");
	}

	@Test
	public void queueIsKeptAndComesBackPausedWhereItWas()
	{
		// Moves to Week 2, pauses it, and sets repeat and shuffle before leaving, so the restored
		// player can be checked for each of these.
		open("audio", "sermons.xml");
		device.step("tap:Forward");
		int paused = elapsed(device.step("tap:Play"));
		device.step("tap:More");
		device.step("tap:Repeat");
		device.step("tap:Shuffle");
		device.step("back");
		String restored = device.step("tap:Now Playing");
		assertShows(restored, "screen: NowPlayingActivity\n  Week 2: Growing\n  Pastor Dan\n");
		// The restored time may differ by one second from the paused one, and the player comes
		// back paused: no notification, and the time holds through wait:5.
		assertTrue(restored, Math.abs(elapsed(restored) - paused) <= 1);
		assertFalse(restored, restored.contains("notification:"));
		assertEquals(elapsed(restored), elapsed(device.step("wait:5")));
		// The popup again offers Repeat all, as right after one Repeat tap, so the repeat mode was
		// kept along with shuffle.
		assertShows(device.step("tap:More"), "popup:\n  Shuffle\n  Repeat all\n");
		assertTrue(AudioPlayer.getInstance().isShuffle());
		assertShows(device.step("tap:Playlist"), "  1\n  Week 1: Beginnings\n  2\n  Week 2: Growing\n  3\n  Week 3: Sending\n");
	}

	@Test
	public void downloadedTrackIsListedPlaysFromItsFileAndIsDeleted()
	{
		for (AudioTrack left : new ArrayList<AudioTrack>(AudioLibrary.getAudioTracks()))
			AudioLibrary.deleteTrack(left, false); // the library is static: a test of another class may have left a download in it
		open("audio", "sermons.xml");
		device.step("tap:Play");
		device.step("tap:More");
		device.step("tap:Download");
		// Only the .wav files in the app's external AudioTrack folder are counted, so exactly one
		// file stands for the single downloaded track.
		File[] files = RuntimeEnvironment.getApplication().getExternalFilesDir("AudioTrack").listFiles(new java.io.FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".wav");
			}
		});
		assertEquals(1, files.length);
		assertEquals(24044, files[0].length());
		// Swiping left shows the downloads page listing the saved track.
		assertShows(device.step("swipe:left"), "  Week 1: Beginnings\n  Pastor Dan\n");
		int fetched = count("GET http://church.example/audio/week1.wav");
		assertShows(device.step("tap:Week 1: Beginnings"), "notification: Week 1: Beginnings | Pastor Dan | [Play] | [Close]\n");
		// No new GET of week1.wav while the downloaded row plays, so it plays from the file.
		assertEquals(fetched, count("GET http://church.example/audio/week1.wav"));
		// Holding the row for one second starts a selection of it.
		assertShows(device.step("hold:Week 1: Beginnings:1"), "  1 Selected\n");
		String player = device.step("swipe:right:#viewPager");
		assertFalse("leaving the downloads ends their selection: " + player, player.contains("Selected"));
		device.step("swipe:left");
		device.step("hold:Week 1: Beginnings:1");
		// With the row selected again, Delete removes the file and leaves the empty downloads
		// message.
		String deleted = device.step("tap:Delete");
		assertShows(deleted, "screen: NowPlayingActivity\n  No downloads yet\n", "toast: Deleted Week 1: Beginnings\n");
		assertFalse(files[0].exists());
	}

	@Test
	public void downloadWithoutStorageSaysItCannot()
	{
		open("audio", "sermons.xml");
		// Storage is removed after the player opens, so only the download itself meets the missing
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		device.step("tap:More");
		assertShows(device.step("tap:Download"), "toast: Unable to download \"Week 1: Beginnings\"\n");
	}

	@Test
	public void playsArePostedToTheCallbackAndQueuedWhileOffline()
	{
		device.launch();
		device.step("wait:300");
		link("audio", "sermons.xml");
		device.step("tap:Play");
		String callback = "POST http://api.churchapp-platform.example/apps/YOUR_APP_KEY/callback/play/";
		String requests = requests().toString();
		// The \1 back-reference ties the pause event to the same playId that the track post
		// carried.
		assertTrue(requests, requests.matches("(?s).*" + callback + "track \\{\"playId\":\"(\\d+\\.\\d+)\",\"url\":\"" + AUDIO + "week1.wav\",\"format\":\"audio\"}.*"
				+ callback + "event \\{\"playId\":\"\\1\",\"event\":\"pause\", \"position\":\\d+}.*"));
		// Segments are 300000 ms long, so a play starting at 0 logs segment 0.
		assertTrue(requests, requests.matches("(?s).*" + callback + "position \\{\"isOffline\":false,\"segmentLength\":300000,\"segmentLog\":\\[0],\"playId\":\"\\d+\\.\\d+\"}.*"));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the app see itself as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		device.step("tap:Forward");
		device.step("tap:Play");
		// The second track's post is held back while offline, so still one.
		assertEquals(1, count(callback + "track"));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Once the network is back, sending the queue posts the held track, while the event count
		// stays at the one from before going offline.
		AsyncDataUploader.transmitQueuedItems();
		device.step("wait:1");
		assertEquals(2, count(callback + "track"));
		assertEquals(1, count(callback + "event"));
		// The position post that was queued while offline carries isOffline true.
		assertTrue(requests().toString().contains("\"isOffline\":true,\"segmentLength\":300000,\"segmentLog\":[0]"));
	}

	@Test
	public void parserReadsEachSongAndFailsAFeedWithoutSongs()
	{
		// Three songs: the first has a namespaced album art, a 1:30 duration read as 90.0 seconds,
		// and an http link giving ONLINE_FILE; the rtsp link gives ONLINE_STREAM; downloadable
		// TRUE and empty read as true, "no" as false.
		AudioHandler handler = new AudioHandler();
		new AudioParser().parse("<data xmlns:double=\"" + AudioParser.DOUBLE_NAMESPACE + "\"><header><title>Talks</title></header><songs>"
				+ "<song><name>One</name><artist>Ann</artist><link>" + AUDIO + "1.mp3</link><double:albumart>" + AUDIO + "1.png</double:albumart>"
				+ "<duration>1:30</duration><downloadable>TRUE</downloadable></song>"
				+ "<song><name>Two</name><link>rtsp://church.example/live</link><downloadable></downloadable></song>"
				+ "<song><name>Three</name><link>" + AUDIO + "3.mp3</link><downloadable>no</downloadable></song></songs></data>", handler);
		assertEquals("Talks", handler.header.title);
		assertEquals(3, handler.playlist.size());
		AudioTrack one = handler.playlist.get(0), two = handler.playlist.get(1), three = handler.playlist.get(2);
		assertEquals(Arrays.asList("One", "Ann", AUDIO + "1.png", "90.0"), Arrays.asList(one.title, one.artist, one.albumArtUrl.toString(), "" + one.duration));
		assertEquals(AudioTrack.DownloadState.ONLINE_FILE, one.downloadState);
		assertEquals(AudioTrack.DownloadState.ONLINE_STREAM, two.downloadState);
		assertNull(two.artist);
		assertEquals(Arrays.asList(true, true, false), Arrays.asList(one.downloadable, two.downloadable, three.downloadable));
		try
		{
			// A feed with no songs element must throw from parse; reaching the next line fails the
			// test.
			new AudioParser().parse("<data><header><title>Empty</title></header></data>", new AudioHandler());
			throw new AssertionError("a feed without songs parsed");
		}
		catch (RuntimeException expected)
		{
		}
	}

	@Test
	public void storedTracksComeBackWithEveryFieldAndBrokenItemsAreSkipped() throws Exception
	{
		// The title holds &, < and >, and the URL a query with &, so the stored form must escape
		// and restore them.
		AudioTrack track = new AudioTrack();
		track.title = "Grace & <Truth> 100%";
		track.artist = "Pastor Dan";
		track.setAudioUrl(new URL(AUDIO + "week1.wav?x=1&y=2"));
		track.albumArtUrl = new URL(AUDIO + "art.png");
		track.sapId = "sap 1";
		track.downloadable = false;
		track.duration = 12.5;
		track.lastPlayedPosition = 4100;
		track.downloadState = AudioTrack.DownloadState.DOWNLOAD_COMPLETE;
		track.downloadedFilePath = "/storage/audio/week 1.wav";
		track.alternativeRows = Arrays.asList("a+b", null);
		track.date = new java.util.Date(1234567890000L);
		track.playTrackingData = PlayTrackingData.fromJson("{\"playId\":\"7.9\",\"segmentLog\":[0,2]}");
		String stored = AudioTrackStore.serializeAudioTrackArrayList(Arrays.asList(track, new AudioTrack()));
		// A line that is not Base64 and one that decodes to a broken element are appended; both
		// are skipped, leaving the two stored tracks.
		List<AudioTrack> back = AudioTrackStore.deserializeAudioTrackArrayList(stored + "not base64!\n" + Base64.encodeToString("<audioTrack>".getBytes(), Base64.NO_WRAP));
		assertEquals(2, back.size());
		AudioTrack copy = back.get(0);
		assertEquals(Arrays.asList(track.title, track.artist, track.getAudioUrlString(), AUDIO + "art.png", "sap 1", "false", "12.5", "4100"),
				Arrays.asList(copy.title, copy.artist, copy.getAudioUrlString(), copy.getAlbumArtUrl().toString(), copy.getSapId(), "" + copy.isDownloadable(),
						"" + copy.duration, "" + copy.lastPlayedPosition));
		// For a completed download the audio source is the downloaded file's path.
		assertEquals(track.downloadedFilePath, copy.getAudioSource());
		// The null alternative row comes back as an empty string.
		assertEquals(Arrays.asList("a+b", ""), copy.alternativeRows);
		assertEquals(track.date, copy.date);
		assertEquals("7.9", copy.playTrackingData.playId);
		assertEquals(Arrays.asList(0, 2), copy.playTrackingData.segmentLog);
		// A null list serializes to a form that reads back as an empty list.
		assertTrue(AudioTrackStore.deserializeAudioTrackArrayList(AudioTrackStore.serializeAudioTrackArrayList(null)).isEmpty());
	}

	/** A queue of tracks whose media holds what each length says (a duration in ms, or o.FAIL). */
	private static List<AudioTrack> queue(long... media) throws Exception
	{
		// Tracks have only a URL, t0.wav, t1.wav and so on; each URL's entry in o.MEDIA is the
		// length given at the same index.
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		for (int i = 0; i < media.length; i++)
		{
			AudioTrack track = new AudioTrack();
			track.setAudioUrl(new URL(AUDIO + "t" + i + ".wav"));
			o.MEDIA.put(AUDIO + "t" + i + ".wav", media[i]);
			tracks.add(track);
		}
		return tracks;
	}

	@Test
	public void theNextTrackTappedWhileOneLoadsIsTheOneThatPlays() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		// Next is asked for before the 60000 ms first track has loaded; after a second the player
		// is on index 1 with its 30000 ms length, so the later request wins.
		player.setPlaylist(queue(60000, 30000));
		player.startPlaylistAtPosition(0, null);
		player.playNextAudioTrack();
		device.step("wait:1");
		assertEquals(1, player.getPlaylistPosition());
		assertEquals(30000, player.getDuration());
		assertTrue(player.isPlaying());
	}

	@Test
	public void aTrackAfterADroppedOneGetsItsOwnRetryAndPlaysWithoutTheErrorPanel() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		// The first track fails and is dropped, leaving one track in the queue, which plays with
		// no error or completed state.
		player.setPlaylist(queue(o.FAIL, 30000));
		player.startPlaylistAtPosition(0, null);
		device.step("wait:1");
		assertEquals(1, player.getPlaylist().size());
		assertTrue(player.isPlaying());
		assertFalse(player.isUnrecoverableError());
		assertFalse(player.isPlaybackCompleted());
	}

	@Test
	public void shuffleGoesThroughEveryTrackOnceFromTheCurrentOneEachTimeItIsTurnedOn() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.setPlaylist(queue(60000, 60000, 60000, 60000, 60000));
		// Eight rounds start at round % 5, e.g. round 6 at index 1; shuffle is turned on after the
		// start, so the order must begin at the current track, and sorted it must equal 0 to 4,
		// each track exactly once.
		for (int round = 0; round < 8; round++)
		{
			player.setShuffle(false);
			player.startPlaylistAtPosition(round % 5, null);
			player.setShuffle(true);
			List<Integer> order = new ArrayList<Integer>(Collections.singletonList(player.getPlaylistPosition()));
			while (player.hasNextAudioTrack())
			{
				player.playNextAudioTrack();
				order.add(player.getPlaylistPosition());
			}
			assertEquals(round % 5, (int) order.get(0));
			Collections.sort(order);
			assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
		}
		device.step("wait:1");
	}

	@Test
	public void shuffleGoesThroughEveryOtherTrackOnceAfterABrokenOneIsDropped() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.setShuffle(true);
		for (int round = 0; round < 8; round++) // the order is random: an order that kept the dropped index misses a track in three rounds of four
		{
			// A fresh five-track queue each round, since dropping the failing track shrinks it to
			// four.
			player.setPlaylist(queue(o.FAIL, 60000, 60000, 60000, 60000));
			player.startPlaylistAtPosition(0, null);
			device.step("wait:1");
			List<Integer> order = new ArrayList<Integer>(Collections.singletonList(player.getPlaylistPosition()));
			while (player.hasNextAudioTrack())
			{
				player.playNextAudioTrack();
				order.add(player.getPlaylistPosition());
			}
			Collections.sort(order);
			assertEquals(Arrays.asList(0, 1, 2, 3), order);
		}
		device.step("wait:1");
	}

	@Test
	public void playPositionIsReportedOncePerSegmentItReaches() throws Exception
	{
		device.launch();
		AudioTrack track = new AudioTrack();
		track.setAudioUrl(new URL(AUDIO + "week1.wav"));
		PlayTrackingData tracking = new PlayTrackingData(track);
		// With 300000 ms segments, 0, 200000, 650000 and 100000 fall in segments 0, 0, 2 and 0;
		// the repeat of 0 at 200000 posts nothing, giving logs [0], [0,2] and [0,2,0]: three
		// position posts after one track post.
		for (long position : new long[] {0, 200000, 650000, 100000})
			tracking.trackPlayPosition(position);
		device.step("wait:1");
		String callback = "POST http://api.churchapp-platform.example/apps/YOUR_APP_KEY/callback/play/";
		assertEquals(1, count(callback + "track"));
		String requests = requests().toString();
		for (String log : new String[] {"[0]", "[0,2]", "[0,2,0]"})
			assertTrue(requests, requests.contains("\"segmentLog\":" + log + ",\"playId\":\"" + tracking.playId + "\"}"));
		assertEquals(3, count(callback + "position"));
	}
}
