/*
 * Drives the sermon-sharing Twitter screen on a simulated device and checks each outcome: sign-in,
 * the tweet prefilled with a shortened link, posting, the failure dialogs, the character counter
 * and sign-out. Both tests reach the screen through signIn, and the device keeps its screen state
 * from one step to the next. Each device.step returns a text report of the screen that follows,
 * and the assertions match against that report.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
	private final Device device = new Device(false);

	/**
	 * The menu and typing steps run as one batch, and Sign in is tapped on its own, so the report
	 * returned is the one for the sign-in result, whether that is the signed-in screen or the
	 * failure dialog.
	 */
	private String signIn(String password)
	{
		device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Web and Sharing", "swipe:up", "tap:Sermon to Share", "tap:Twitter", "type:#username=riverside",
				"type:#password=" + password));
		return device.step("tap:Sign in");
	}

	@Test
	public void sermonsTwitterButtonSignsInOffersTheShortenedLinkAndPosts()
	{
		String tweet = signIn("hope2025");
		// The counter may read 86 or 87, so the pattern accepts either; (?s) lets each .* span the
		// report's newlines, and the link's suffix may be any length of digits and lower-case
		// letters.
		assertTrue(tweet, tweet.matches("(?s).*screen: TwitterActivity\n  Hello, riverside\n  Sign out\n  Hope for the Week at Riverside http://short\\.example/[0-9a-z]+\n"
				+ "  Tweet\n  8[67]\n.*"));
		device.step("type:#text=See you Sunday");
		String sent = device.step("tap:Tweet");
		assertTrue(sent, sent.contains("screen: MediaDetailActivity\n  Sermon\n  Hope for the Week\n") && sent.contains("toast: Tweet sent\n"));
		@SuppressWarnings("unchecked")
		List<String> requests = (List<String>) Device.server("requests");
		// The request log holds the status form-encoded, with each space sent as '+'.
		assertTrue(requests.contains("POST http://api.twitter.example/1.1/statuses/update.json status=See+you+Sunday"));
	}

	@Test
	public void wrongPasswordTooLongTweetAndSignOutEachShowTheirOutcome()
	{
		String failed = signIn("wrong");
		assertTrue(failed, failed.contains("screen: TwitterActivity\n  riverside\n  (hint) Password\n  Sign in\ndialog:\n  Sign-in failed\n"));
		device.step("tap:OK");
		device.step("type:#password=hope2025");
		device.step("tap:Sign in");
		// new char[150] is all '\0', so replacing it gives 150 'x' characters; the counter then
		// reads -10, which is 140 minus 150.
		String tooLong = device.step("type:#text=" + new String(new char[150]).replace('\0', 'x'));
		assertTrue(tooLong, tooLong.contains("  Tweet\n  -10\n"));
		String refused = device.step("tap:Tweet");
		assertTrue(refused, refused.contains("dialog:\n  Tweet failed\n  Your tweet could not be sent. Please try again.\n"));
		device.step("tap:OK");
		device.step("tap:Close");
		// Reopening Twitter after Close greets the user without a new sign-in, so the session
		// outlives the screen until Sign out is tapped.
		String signedIn = device.step("tap:Twitter");
		assertTrue(signedIn, signedIn.contains("  Hello, riverside\n"));
		device.step("tap:Sign out");
		String again = device.step("tap:Twitter");
		assertTrue(again, again.contains("screen: TwitterActivity\n  (hint) Username\n  (hint) Password\n  Sign in\n"));
	}
}
