/*
 * End-to-end cast flows on a simulated device with a receiver on the network. They cover the cast
 * button and session, a track and a video moved to the receiver with their metadata and controls,
 * a failed session start, the notification that rebuilds the audio screen, and play tracking. The
 * players are app-wide singletons, so release tears them and their cast listeners down after every
 * test. Audio opens through an app link carrying base64 JSON, the same way a row would open it.
 */
package com.lanmetra.util.cast;

import android.util.Base64;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.video.VideoPlayer;
import com.lanmetra.util.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cast jobs, from the phone: a receiver device on the network, the players moving to it and back. */
@RunWith(RobolectricTestRunner.class)
public class CastTest
{
	private static final String TITLE = "com.google.android.gms.cast.metadata.TITLE";

	/**
	 * Records the size of the server's log at construction, so events() sees only this test's
	 * requests.
	 */
	private final int earlier = ((List<?>) Device.server("requests")).size();
	private final Device device = new Device(false);

	/** The players are the app's singletons: each test leaves none behind, nor its cast listeners. */
	@After
	public void release()
	{
		VideoPlayer.releaseCast();
		VideoPlayer.releaseInstance();
		AudioPlayer.pause();
		AudioPlayer.release();
	}

	/** The audio feed's player, opened by a link as a row anywhere in the app opens it. */
	private String audio(String feed)
	{
		String json = "{\"handler\":\"audio\",\"url\":\"http://church.example/audio/" + feed + "\"}";
		// URL_SAFE with NO_WRAP keeps the encoded JSON on one line, with no '+' or '/' in it, so
		// it fits the link's path.
		return device.step("open:sapyourappkey://sap/" + Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
	}

	/** The steps in order, the report of the last. */
	private String steps(String... steps)
	{
		// Stays null if no steps are given.
		String report = null;
		for (String step : steps)
			report = device.step(step);
		return report;
	}

	private static String title()
	{
		return CastUtil.getMediaInfo().e().a(TITLE);
	}

	private String events()
	{
		List<?> all = (List<?>) Device.server("requests");
		return all.subList(earlier, all.size()).toString();
	}

	@Test
	public void aDeviceOnTheNetworkShowsTheCastButtonWhichStartsAndEndsTheSession()
	{
		device.launch();
		// There is no cast button until a device appears on the network.
		assertTrue(device.find("#media_route_button") == null);
		device.step("cast:device");
		assertTrue(device.find("#media_route_button").isShown());
		assertTrue(device.step("tap:Cast").contains("dialog:\n  Cast to\n  Living Room TV\n"));
		device.step("tap:Living Room TV");
		assertTrue(CastUtil.isCastActive());
		assertEquals("Living Room TV", CastUtil.getDeviceName());
		steps("tap:Cast", "tap:Stop casting");
		assertFalse(CastUtil.isCastActive());
	}

	@Test
	public void aTrackMovesToTheReceiverWithItsMetadataIsPausedPlayedAndEndsOnTheNext()
	{
		device.launch();
		audio("sermons.xml");
		device.step("cast:on");
		MediaInfo loaded = CastUtil.getMediaInfo();
		assertEquals("http://church.example/audio/week1.wav", loaded.b());
		assertEquals("audio/wav", loaded.getContentType());
		MediaMetadata metadata = loaded.e();
		assertEquals("Week 1: Beginnings", metadata.a(TITLE));
		assertEquals("Pastor Dan", metadata.a("com.google.android.gms.cast.metadata.ARTIST"));
		assertEquals("http://church.example/audio/art.png", metadata.e().get(0).getUrl().toString());
		// The sender UID is the app's own id, which isOwnSender compares against.
		assertEquals(AppInfo.getAppId(), metadata.a("sapSenderUID"));
		assertTrue(metadata.a("sapPlayTracking"), metadata.a("sapPlayTracking").contains("playId"));
		device.step("tap:Play");
		// The track was already playing on the receiver, so tapping Play pauses it.
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, CastUtil.getRemoteMediaClient().h());
		int paused = CastUtil.getPlaybackPosition();
		device.step("wait:5");
		// The position does not move while the track is paused.
		assertEquals(paused, CastUtil.getPlaybackPosition());
		device.step("tap:#nowplaying_seek"); // halfway
		// A tap at the middle of the seek bar seeks halfway, to 6000 ms, which makes the track 12
		// seconds long.
		assertEquals(6000, CastUtil.getPlaybackPosition());
		device.step("tap:Play");
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, CastUtil.getRemoteMediaClient().h());
		assertTrue(device.step("wait:5").contains("  Week 2: Growing\n")); // week 1 played on to its end
		assertEquals("Week 2: Growing", title());
		String off = device.step("cast:off"); // back on the phone
		// cast:off moves playback back to the phone, whose notification shows the current title
		// and artist.
		assertTrue(off, off.contains("notification: Week 2: Growing | Pastor Dan"));
	}

	@Test
	public void aVideoMovesToTheReceiverWithTheCastLayoutAndItsControlsActThere()
	{
		device.run(Arrays.asList("tap:More", "tap:Explore", "swipe:up", "tap:Video", "tap:Welcome to Riverside"));
		assertTrue(device.step("cast:on").contains("screen: VideoActivity\n  Living Room TV\n"));
		assertEquals("video/mp4", CastUtil.getMediaInfo().getContentType());
		assertEquals(MediaMetadata.MEDIA_TYPE_MOVIE, CastUtil.getMediaInfo().e().b());
		device.step("tap:#play_pause_button");
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, CastUtil.getRemoteMediaClient().h());
		device.step("tap:#mediacontroller_seekbar");
		// The 02:30 video is 150 seconds long, so a tap at the middle of its seek bar lands near
		// 75000 ms, past 60000.
		assertTrue(CastUtil.getPlaybackPosition() > 60000);
	}

	@Test
	public void aSessionThatFailsToStartOffersToTryAgain()
	{
		device.run(Arrays.asList("tap:More", "tap:Explore", "swipe:up", "tap:Video"));
		// cast:fail is set before the video is tapped, so the session fails to start; the dialog
		// only appears after 15 seconds of waiting.
		steps("cast:fail", "tap:Welcome to Riverside"); // it plays on the receiver once connected
		String failed = device.step("wait:15");
		assertTrue(failed, failed.contains("dialog:\n  Something went wrong\n  Cancel\n  Try again\n"));
		assertFalse(CastUtil.isCastActive());
		// Cancel dismisses the dialog so that nothing is left open for release.
		device.step("tap:Cancel");
	}

	@Test
	public void theCastNotificationRebuildsTheAudioScreenFromTheReceiversMedia()
	{
		device.launch();
		audio("guest.xml");
		// The two backs leave the audio screen, so the notification has to rebuild it from the
		// receiver's media.
		steps("cast:on", "tap:Play", "back", "back");
		String back = device.step("cast:notification");
		assertTrue(back, back.contains("screen: NowPlayingActivity\n  Guest Message\n  Visiting Pastor\n"));
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, CastUtil.getRemoteMediaClient().h());
	}

	@Test
	public void theReceiversPlayAndPauseAreTrackedWithThePosition()
	{
		device.launch();
		audio("guest.xml");
		steps("cast:on", "tap:Play");
		String playId = CastUtil.getPlayTrackingData().playId;
		// The pause event must carry exactly this position, read after the Play tap has paused the
		// track.
		int paused = CastUtil.getPlaybackPosition();
		// One second lets the tracking requests reach the server before the log is read.
		device.step("wait:1");
		String events = events();
		assertTrue(events, events.contains("\"playId\":\"" + playId + "\",\"event\":\"pause\", \"position\":" + paused));
		assertTrue(events, events.contains("callback/play/position"));
	}
}
