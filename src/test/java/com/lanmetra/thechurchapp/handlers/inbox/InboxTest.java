/*
 * Exercises the inbox through a Device: paging with Show more, rows turning read once a message is
 * opened, the notifications-off state that links to the settings, and an empty first page. Server
 * traffic is read back from the list of requests the Device records. Tests that look only at new
 * uploads first take the list's size as a mark. Expected dates come from InboxHandler.getDateText,
 * so they follow the handler's own formatting instead of a fixed string.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InboxTest
{
	/**
	 * Title text colors of read and unread rows, compared against TextView.getCurrentTextColor.
	 */
	private static final int READ = 0xFF757575, UNREAD = 0xFF212121;

	private final Device device = new Device(false);

	private String open(String row)
	{
		// Taps from the More tab to the given row of the Inbox and Settings list and returns the
		// dump of the last step.
		return device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Inbox and Settings", "tap:" + row));
	}

	private int titleColor(String title)
	{
		return ((TextView) device.find(title)).getCurrentTextColor();
	}

	@SuppressWarnings("unchecked")
	private static List<String> requests()
	{
		// Device.server returns an untyped object; under "requests" it holds each recorded request
		// as method, URL and body in one string, hence the unchecked cast.
		return (List<String>) Device.server("requests");
	}

	@Test
	public void inboxShowsItsRowsUnreadWithDatesAndShowMoreLoadsPagesWhileTheyGrow()
	{
		String inbox = open("Inbox");
		String date = InboxHandler.getDateText(StringUtils.parseDate("test", "2026-12-09T12:00:00+0000"));
		assertTrue(inbox, inbox.contains("screen: InboxActivity\n  Inbox\n  Youth retreat sign-ups are open\n  Youth\n"));
		assertTrue(inbox, inbox.contains("  Food drive this Saturday\n  Outreach\n  " + date + "\n"));
		assertEquals(UNREAD, titleColor("Food drive this Saturday"));
		// The older item is not shown until Show more has fetched page 2.
		assertNull(device.find("Christmas Eve services"));
		// Scrolls so the Show more row is on screen before it is tapped.
		device.step("swipe:up");
		String more = device.step("tap:Show more");
		assertTrue(more, more.contains("  Christmas Eve services\n"));
		assertTrue(requests().contains("POST http://church.example/inbox/feed {\"items\":{\"page\":2}}"));
		device.step("swipe:up");
		assertNotNull(device.find("Welcome to the Riverside app"));
		// With the server down this Show more tap fails; once the server is back, the next tap
		// fetches page 3, after which no Show more row remains.
		device.step("server:down");
		device.step("tap:Show more");
		device.step("server:up");
		device.step("tap:Show more");
		assertNull(device.find("Show more"));
		assertTrue(requests().contains("POST http://church.example/inbox/feed {\"items\":{\"page\":3}}"));
	}

	@Test
	public void messageShowsPosterChannelDateTitleButtonAndBodyAndMarksOlderRowsRead()
	{
		open("Inbox");
		String message = device.step("tap:Youth retreat sign-ups are open");
		String date = InboxHandler.getDateText(StringUtils.parseDate("test", "2026-12-12T08:30:00+0000"));
		assertTrue(message, message.contains("screen: InboxActivity\n  Riverside\n  Youth\n  " + date + "\n  Youth retreat sign-ups are open\n  Sign up\n"
				+ "  Spend a weekend at the lake with the youth group. Places are limited.\n"));
		assertNotNull(((ImageView) device.find("#poster_image")).getDrawable());
		assertTrue(device.step("tap:Sign up").contains("intent: android.intent.action.VIEW data=http://church.example/inbox/retreat.html\n"));
		device.step("back");
		// Two backs leave the action's browser and the message, returning to the list whose title
		// colors are checked.
		device.step("back");
		// read up to now: the rows dated before it are read
		assertEquals(READ, titleColor("Food drive this Saturday"));
		assertEquals(READ, titleColor("Youth retreat sign-ups are open"));
	}

	@Test
	public void withNotificationsOffTheInboxOffersTheSettingsAndTurningThemOnLoadsItAndUploads()
	{
		open("Notification settings");
		device.step("tap:On");
		device.step("back");
		String disabled = device.step("tap:Inbox");
		assertTrue(disabled, disabled.contains("screen: InboxActivity\n  Riverside\n  Notifications are turned off\n  Edit settings\n"));
		assertTrue(device.step("tap:Edit settings").contains("  Notifications\n  Off\n  Youth\n"));
		// Only requests after this mark count, so the earlier upload from turning notifications
		// off is not matched.
		int mark = requests().size();
		device.step("tap:Off");
		String inbox = device.step("back");
		assertTrue(inbox, inbox.contains("screen: InboxActivity\n  Inbox\n  Youth retreat sign-ups are open\n"));
		// Turning the master back on uploads every channel's value, the sermons channel included
		// as false.
		assertTrue(requests().subList(mark, requests().size()).contains("POST http://api.churchapp-platform.example/apps/YOUR_APP_KEY/settings "
				+ "{\"settings\":[{\"feature\":\"notifications_channel\",\"sapid\":\"youth\",\"value\":true},{\"feature\":\"notifications_channel\",\"sapid\":\"sermons\",\"value\":false}]}"));
	}

	@Test
	public void anEmptyFirstPageShowsTheEmptyStateAndLeavesTheInboxToLoadAgain()
	{
		// Built with CreateHandler and no screen, so FeedLoaded can be fed a payload by hand;
		// dataState is set to DOWNLOADING as it would be during a real load.
		InboxHandler inbox = (InboxHandler) NavigationHandler.CreateHandler("inbox", "http://church.example/inbox/feed");
		inbox.dataState = ActionHandler.DataState.DOWNLOADING;
		inbox.FeedLoaded("{\"items\":[]}");
		// An empty items array leaves the fragment in view state 4 and drops dataState back to
		// NOT_LOADED, so a later visit fetches again; canLoadMore false stops further paging.
		assertEquals(4, inbox.getFragment().getViewState());
		assertEquals(ActionHandler.DataState.NOT_LOADED, inbox.dataState);
		assertFalse(inbox.canLoadMore);
	}
}
