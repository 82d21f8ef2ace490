/*
 * Robolectric tests of the video handler through a scripted Device: open() reaches a row of
 * Explore's Video list, each step returns the screen report, position() reads the controls' time,
 * and requests() counts this test's server requests that fully match a regex. The tests cover
 * fading controls, seeking and pausing, the retry and error panel, sharing, live streams,
 * play-tracking posts, replay after the end, and audio focus. VideoPlayer's singleton is released
 * after each test so each test starts without a player.
 */
package com.lanmetra.thechurchapp.handlers.video;

import android.content.Context;
import android.media.AudioManager;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.MediaPlayerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest
{
	private final Device device = new Device(false);
	private final int earlier = ((List<?>) Device.server("requests")).size(); // the server's log holds the JVM's earlier tests too

	/** The player is the app's singleton: each test's phone starts without one. */
	@After
	public void releasePlayer()
	{
		VideoPlayer.releaseInstance();
	}

	/** Explore's Video list, then the row. */
	private String open(String row)
	{
		device.run(Arrays.asList("tap:More", "tap:Explore", "swipe:up", "tap:Video"));
		return device.step("tap:" + row);
	}

	/** Once the controls have faded, a tap brings them back and the button under the finger then pauses (or plays). */
	private String playPause()
	{
		device.step("wait:4");
		return device.step("taps:#video_controls_view|#play_pause_button");
	}

	/** Takes the step and checks that its report shows the text. */
	private void see(String step, String text)
	{
		String report = device.step(step);
		assertTrue(report, report.contains(text));
	}

	/** The position the controls show, in seconds, checking that the end time follows it (none for a live stream). */
	private static int position(String report, String end)
	{
		// The Share line is optional; end is the end-time line, such as "  02:30\n", or "$" for a
		// live stream, so that nothing may follow the time.
		Matcher time = Pattern.compile("screen: VideoActivity\n(?:  Share\n)?  (\\d\\d):(\\d\\d)\n" + end).matcher(report);
		assertTrue(report, time.find());
		return Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2));
	}

	/** This test's requests that match. */
	private int requests(String regex)
	{
		int n = 0;
		List<?> requests = (List<?>) Device.server("requests");
		for (Object request : requests.subList(earlier, requests.size()))
			n += Pattern.matches(regex, (String) request) ? 1 : 0;
		return n;
	}

	@Test
	public void videoPlaysFullScreenItsControlsFadeAndATapBringsThemBackWithTheTime()
	{
		assertTrue(open("Welcome to Riverside").contains("opened: VideoActivity\n"));
		// After four seconds the report ends at the screen line alone, so the controls have faded.
		assertTrue(device.step("wait:4").endsWith("screen: VideoActivity\n"));
		assertEquals(1, requests("GET http://church.example/video/media/welcome.mp4"));
		int paused = position(playPause(), "  02:30\n");
		// Resumes play; a minute later the time has moved on by at least those 60 seconds.
		device.step("tap:#play_pause_button");
		device.step("wait:60");
		assertTrue(position(playPause(), "  02:30\n") >= paused + 60);
	}

	@Test
	public void seekBarSeeksAndPauseHoldsThePosition()
	{
		open("Welcome to Riverside");
		device.step("wait:4");
		// Tapping the seek bar lands on its middle, about 75 of the 150 seconds that 02:30 shows,
		// hence the range 60 to 100.
		device.step("taps:#video_controls_view|#mediacontroller_seekbar");
		int paused = position(playPause(), "  02:30\n");
		assertTrue(paused >= 60 && paused < 100); // the middle of the bar
		assertEquals(MediaPlayerState.Paused, VideoPlayer.getInstance().getState());
		assertEquals(paused, position(device.step("wait:30"), "  02:30\n"));
		device.step("tap:#play_pause_button");
		assertEquals(MediaPlayerState.Started, VideoPlayer.getInstance().getState());
	}

	@Test
	public void sourceMissingOnTheServerShowsTheErrorPanelAfterOneRetryAndTryAgainRetries()
	{
		String error = open("Last Week's Service");
		assertTrue(error, error.contains("screen: VideoActivity\n  Something went wrong\n  Try again\n"));
		// Two GETs are the first try and one retry; Try again makes exactly one more request, for
		// three.
		assertEquals(2, requests("GET http://church.example/video/media/last-week.mp4"));
		see("tap:Try again", "  Something went wrong\n  Try again\n");
		assertEquals(3, requests("GET http://church.example/video/media/last-week.mp4"));
	}

	@Test
	public void shareMenuSharesTheVideosSharingData()
	{
		open("Welcome, to share");
		device.step("tap:Play video");
		playPause();
		// Share lists the other app's activity and Copy Link; choosing the app sends a SEND intent
		// whose text is the video's sharing data.
		see("tap:Share", "popup:\n  com.example.otherapp.Main\n  Copy Link\n");
		see("tap:com.example.otherapp.Main", "intent: android.intent.action.SEND type=text/plain extras={android.intent.extra.TEXT=Watch Welcome to Riverside http://church.example/welcome}\n");
	}

	@Test
	public void liveStreamShowsNoEndTimeAndCannotBeSeeked()
	{
		open("Sunday Live");
		device.step("wait:20");
		device.step("taps:#video_controls_view|#mediacontroller_seekbar");
		// "$" because a live stream shows no end time; after 20 seconds the time is at least 20,
		// the seek bar is disabled and the duration is -1.
		assertTrue(position(playPause(), "$") >= 20);
		assertFalse(device.find("#mediacontroller_seekbar").isEnabled());
		assertEquals(-1, VideoPlayer.getInstance().getDuration());
	}

	@Test
	public void playIsTrackedWithTheVideosSapidAndItsPauseAndPlayEvents()
	{
		open("Welcome, to share");
		device.step("wait:300");
		device.step("tap:Play video");
		String callback = "POST http://api.churchapp-platform.example/apps/YOUR_APP_KEY/callback/play/";
		// The track post carries the video's sapid along with its URL and the video format.
		assertEquals(1, requests(Pattern.quote(callback) + "track \\{\"playId\":\"[-\\d]+\\.\\d+\",\"sapid\":\"video-welcome\",\"url\":\"http://church.example/video/media/welcome.mp4\",\"format\":\"video\"\\}"));
		assertEquals(1, requests(Pattern.quote(callback) + "position \\{\"isOffline\":false,\"segmentLength\":300000,\"segmentLog\":\\[0\\],\"playId\":\"[-\\d.]+\"\\}"));
		// A pause and then a play each post exactly one event.
		playPause();
		device.step("tap:#play_pause_button");
		assertEquals(1, requests(Pattern.quote(callback) + "event \\{\"playId\":\"[-\\d.]+\",\"event\":\"pause\", \"position\":\\d+\\}"));
		assertEquals(1, requests(Pattern.quote(callback) + "event \\{\"playId\":\"[-\\d.]+\",\"event\":\"play\", \"position\":\\d+\\}"));
	}

	@Test
	public void videoPlayedToItsEndOffersReplayFromTheStart()
	{
		open("Welcome to Riverside");
		// Waiting 150 seconds, the full 02:30, completes playback and turns the button into the
		// reload drawable; tapping it restarts below 30 seconds.
		device.step("wait:150");
		assertEquals(MediaPlayerState.PlaybackCompleted, VideoPlayer.getInstance().getState());
		assertEquals(R.drawable.button_video_reload, shadowOf(device.find("#play_pause_button").getBackground()).getCreatedFromResId());
		device.step("tap:#play_pause_button");
		assertTrue(position(playPause(), "  02:30\n") < 30);
	}

	@Test
	public void leavingAVideoPlayedToItsEndGivesBackTheAudioFocus()
	{
		open("Welcome to Riverside");
		device.step("wait:150");
		device.step("back");
		ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
		// The listener abandoned on leaving is the same one that requested audio focus.
		assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
	}
}
