/*
 * Walks the sermon detail page through Device from the Sermons list and checks its report, layout
 * and the activities it starts. Helpers read drawable resource ids and started intents through
 * Robolectric shadows. Some checks act on views directly, to observe states between steps. Each
 * test opens a specific sermon because the rows differ in what they carry: video, download,
 * sharing row or action sheet.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.audio.AudioTrack;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.video.VideoActivity;
import com.lanmetra.thechurchapp.life360church.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaDetailTest
{
	/**
	 * The application supplies resources, the clipboard and the shadow that records started
	 * activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device(false);

	/** The user opens the sermons list and taps the row. */
	private String open(String row)
	{
		// Runs the whole path and returns the report of the row's page.
		return device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Sermons", "tap:" + row));
	}

	/** Back from the screen the page opened, back to the list, and another row. */
	private void backToTheListAndTap(String row)
	{
		// The first back leaves what the page opened, and the second leaves the page itself.
		device.step("back");
		device.step("back");
		device.step("tap:" + row);
	}

	private int downloadIcon()
	{
		// The download state shows only in which drawable the icon's background came from.
		return shadowOf(((ImageView) device.find("#detail_play_audio_icon_download")).getBackground()).getCreatedFromResId();
	}

	@Test
	public void pageShowsPosterTextsMarkdownAndButtonGridsWhoseButtonsOpenTheirScreens()
	{
		String page = open("Hope for the Week");
		assertTrue(page, page.contains("screen: MediaDetailActivity\n  Sermons\n  Hope for the Week\n  Pastor Ann Miller\n  March 2, 2025\n  Series: Living Hope\n  Listen\n  Sermon Notes\n"));
		assertTrue(Device.server("requests").toString().contains("GET http://church.example/detail/images/hope_poster.png"));
		View poster = device.find("#detail_poster_container");
		// The poster fills the screen width and is 9/16 as tall, with integer division. For
		// example, a width of 320 gives a height of 180.
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, poster.getLayoutParams().width);
		assertEquals(poster.getLayoutParams().width * 9 / 16, poster.getLayoutParams().height);
		String more = device.step("swipe:up");
		assertTrue(more, more.contains("  Romans 15:13 May the God of hope fill you with all joy and peace.\n  Give\n  All Sermons\n"));
		Spanned body = (Spanned) ((TextView) device.find("#detail_description")).getText();
		// Exactly one style span in the first six characters shows that markdown emphasis was
		// rendered, not left as plain text.
		assertEquals(1, body.getSpans(0, 6, StyleSpan.class).length);
		String give = device.step("tap:Give");
		assertTrue(give, give.contains("intent: android.intent.action.VIEW data=http://church.example/give\n"));
		device.step("back");
		// Back has closed the Give intent, so this tap lands on the page again.
		String list = device.step("tap:All Sermons");
		assertTrue(list, list.contains("screen: FragmentHostActivity\n  Sermons\n  Hope for the Week\n  Listen or watch\n"));
	}

	@Test
	public void listenPlaysTheSermonOnNowPlaying()
	{
		open("Hope for the Week");
		String playing = device.step("tap:Listen");
		assertTrue(playing, playing.contains("opened: NowPlayingActivity\n"));
		// The player is a shared singleton, so the track that Listen started can be read back.
		AudioTrack track = AudioPlayer.getInstance().getCurrentAudioTrack();
		assertEquals("Hope for the Week", track.title);
		assertEquals("http://church.example/detail/media/hope.mp3", track.getAudioUrlString());
		assertTrue(Device.server("requests").toString().contains("GET http://church.example/detail/media/hope.mp3"));
	}

	@Test
	public void downloadCapDownloadsTheTrackThenOpensTheDownloadsAndOnlyDownloadableAudioHasIt()
	{
		open("Hope for the Week");
		assertEquals(R.drawable.icon_button_download, downloadIcon());
		// Clicking the view directly rather than taking a step lets the downloading icon be seen
		// before the download finishes.
		device.find("#detail_play_audio_button_action_cap").performClick();
		assertEquals(R.drawable.icon_button_downloading_mediadetail, downloadIcon());
		// Waiting lets the download complete, so the icon switches to its downloaded state.
		device.step("wait:1");
		assertEquals(R.drawable.icon_button_downloaded_mediadetail, downloadIcon());
		assertTrue(Device.server("requests").toString().contains("GET http://church.example/detail/media/hope.mp3"));
		// Once the track is downloaded, the same cap opens the player instead of downloading
		// again.
		String downloads = device.step("tap:#detail_play_audio_button_action_cap");
		assertTrue(downloads, downloads.contains("opened: NowPlayingActivity\n"));
		backToTheListAndTap("Love in Action");
		// A sermon whose audio is not downloadable has no cap but still offers Listen.
		assertNull(device.find("#detail_play_audio_button_action_cap"));
		assertTrue(device.find("Listen").isShown());
	}

	@Test
	public void posterPlayButtonOpensTheVideoScreenWithTheVideoUrlFollowingARedirect()
	{
		open("Hope for the Week");
		assertEquals("http://church.example/detail/media/hope.mp4", watch());
		device.step("back");
		device.step("tap:Love in Action");
		// A sermon without video has no play button.
		assertNull(device.find("Play video"));
		device.step("back");
		device.step("tap:Grace Upon Grace");
		// This sermon's watch link is fetched first, and the redirect's target is what the video
		// screen receives.
		assertTrue(Device.server("requests").toString().contains("GET http://church.example/detail/watch/grace"));
		assertEquals("http://church.example/detail/media/grace.mp4", watch());
	}

	/** Taps the poster's play button: the video screen the app asks for, with the handler's stream. */
	private String watch()
	{
		View play = device.find("Play video");
		play.performClick();
		// The click's start-for-result is taken from the activity's shadow first. The
		// application's shadow then yields the intent whose component and parcel are checked.
		shadowOf((Activity) play.getContext()).getNextStartedActivityForResult();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		// The handler travels as a parcel, and its feed source is the stream the video screen will
		// play.
		return ((NavigationHandler) intent.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL)).getFeedSource();
	}

	@Test
	public void sharingRowShowsTwitterEmailAndBuyAndEachActs()
	{
		open("Faith Over Fear");
		// All three sharing icons must be visible for this sermon, not just present.
		for (String id : new String[] {"#twitter", "#email", "#buy"})
			assertTrue(id, device.find(id).isShown());
		String email = device.step("tap:#email");
		// The email subject is the title, and the text is the feed's body followed by the link.
		assertTrue(email, email.contains("android.intent.action.SENDTO data=mailto: extras={android.intent.extra.SUBJECT=Faith Over Fear, android.intent.extra.TEXT=Listen to this sermon: http://church.example/sermons/faith}"));
		device.step("back");
		assertTrue(device.step("tap:#buy").contains("opened: BrowserActivity\n"));
		device.step("back");
		String tweet = device.step("tap:#twitter");
		assertTrue(tweet, tweet.contains("opened: TwitterActivity\n"));
		backToTheListAndTap("Hope for the Week");
		// A sermon without sharing data has no sharing row at all.
		assertNull(device.find("#detail_sharing"));
	}

	@Test
	public void shareMenuOffersTheTargetsCopyLinkAndOpenInBrowser()
	{
		for (String other : new String[] {"Mail", "Messages", "Notes", "Chat"})
			device.step("install:" + other);
		String page = open("Grace Upon Grace");
		// A page with an action sheet shows Share in the bar instead of a sharing row.
		assertTrue(page, page.contains("screen: MediaDetailActivity\n  Share\n  Sermons\n  Grace Upon Grace\n"));
		assertNull(device.find("#detail_sharing"));
		String menu = device.step("tap:Share");
		assertTrue(menu, menu.contains("popup:\n  com.example.otherapp.Chat\n  com.example.otherapp.Mail\n  com.example.otherapp.Main\n  com.example.otherapp.Messages\n  Copy Link\n  See All\n"));
		String copied = device.step("tap:Copy Link");
		// Copy Link puts the bare URL on the clipboard and confirms it with a toast.
		assertTrue(copied, copied.contains("opened: ClipboardActivity\ntoast: Copied http://church.example/sermons/grace\n"));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://church.example/sermons/grace", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		device.step("tap:Share");
		String all = device.step("tap:See All");
		assertTrue(all, all.contains("  com.example.otherapp.Notes\n  Open in browser\n"));
		String browser = device.step("tap:Open in browser");
		assertTrue(browser, browser.contains("intent: android.intent.action.VIEW data=http://church.example/sermons/grace\n"));
		device.step("back");
		device.step("tap:Share");
		String sent = device.step("tap:com.example.otherapp.Mail");
		// The share text is "Watch", the title, then the link.
		assertTrue(sent, sent.contains("intent: android.intent.action.SEND type=text/plain extras={android.intent.extra.TEXT=Watch Grace Upon Grace http://church.example/sermons/grace}\n"));
	}
}
