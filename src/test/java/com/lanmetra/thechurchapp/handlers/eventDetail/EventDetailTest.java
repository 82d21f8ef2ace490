/*
 * Opens events from Locations and Events through Device on different device kinds and checks the
 * detail page's rows, the map and directions intents, and the calendar insert. Each test fixes the
 * default time zone and clears LocationUtil's static instance first, then restores the zone
 * afterwards. A direct unit test checks how EventItem turns legacy date and time strings into
 * descriptions and all-day events.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.widgets.map.PinMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventDetailTest
{
	private final Device device = new Device(false);
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void inPhiladelphia()
	{
		// A fixed zone makes the formatted times and the calendar milliseconds the same on every
		// machine.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// Clears the cached instance so no location state from another test leaks in; it has to
		// happen before launch.
		ReflectionHelpers.setStaticField(LocationUtil.class, "instance", null);
	}

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(zone);
	}

	private String openEvent(String kind, String name)
	{
		// The device kind must be set before launch for the first screen to use it.
		device.step("device:" + kind);
		device.launch();
		device.step("tap:Explore");
		device.step("tap:Locations and Events");
		return device.step("tap:" + name);
	}

	@Test
	public void eventShowsHeaderMapDateLocationContactsDescriptionLinksAndSharing()
	{
		String event = openEvent("google", "Family Picnic");
		// The platform's date formatter puts thin spaces around the en dash and a narrow no-break
		// space before PM, so these exact characters are expected.
		assertTrue(event, event.contains("  Family Picnic\n  Family Picnic\n  All ages welcome\n  Date/Time\n  Saturday, June 1, 2024, 12:00\u2009\u2013\u20093:00\u202fPM\n  Location\n"));
		assertTrue(device.find("#mapClickView").getParent() instanceof com.lanmetra.widgets.map.MapWidget);
		String map = device.step("tap:#mapClickView");
		// The map query holds the address with spaces as + and the comma as %2C, the coordinates
		// to six decimals, and a zoom of 16.
		assertTrue(map, map.contains("intent: android.intent.action.VIEW data=http://maps.google.com/maps?q=4231+Lansdowne+Dr+Philadelphia%2C+PA+19131&ll=39.981200,-75.206900&z=16\n"));
		device.step("back");
		String rest = device.step("swipe:up");
		assertTrue(rest, rest.contains("  215-555-0150\n  Bring a dish to share. Games for the kids and music on the lawn.\n"
				+ "  Link\n  http://church.example/events/picnic-signup\n  Cost\n  Free\n"));
		String mail = device.step("tap:events@church.example");
		assertTrue(mail, mail.contains("android.intent.extra.EMAIL=[events@church.example]"));
		device.step("back");
		device.step("swipe:up");
		String share = device.step("tap:#email");
		assertTrue(share, share.contains("android.intent.extra.SUBJECT=Family Picnic, android.intent.extra.TEXT=Join us for the Family Picnic on June 1."));
	}

	@Test
	public void withoutMapsTheMapRowGivesDirectionsAndAnAmazonDeviceUsesItsOwnActivity()
	{
		String event = openEvent("nomaps", "Family Picnic");
		// Without maps, a "Get directions" row takes the map's place, and it still starts the maps
		// URL.
		assertTrue(event, event.contains("  All ages welcome\n  Get directions\n  Date/Time\n"));
		assertTrue(device.step("tap:Get directions").contains("data=http://maps.google.com/maps?q=4231+Lansdowne+Dr"));
		device.step("back");
		device.step("back");
		// The device kind changes mid-test, after going back to the list, so the next event opens
		// on the other kind.
		device.step("device:amazon");
		String amazon = device.step("tap:Prayer Retreat");
		assertTrue(amazon, amazon.contains("screen: AmazonEventMapActivity\n  Riverside\n  Prayer Retreat\n  Saturday, September 14, 2024\n  Date/Time\n"));
		assertTrue(amazon, amazon.contains("  Location\n  Riverside North 25 Church Rd Lansdale, PA 19446\n"));
		assertTrue(device.find("#mapClickView").getParent() instanceof com.lanmetra.widgets.map.MapWidget);
	}

	@Test
	public void calendarButtonInsertsTheEventWithTimesTitleDescriptionAndPlace()
	{
		openEvent("nomaps", "Family Picnic");
		String insert = device.step("tap:#calendar");
		// endTime minus beginTime is 10800000 ms, or three hours, matching 12:00 to 3:00 PM. The
		// location joins the venue, street and city with newlines, and the description joins the
		// subtitle and the body.
		assertTrue(insert, insert.contains("intent: android.intent.action.INSERT data=content://com.android.calendar/events extras={allDay=false, beginTime=1717257600000, "
				+ "description=All ages welcome\\nBring a dish to share. Games for the kids and music on the lawn., endTime=1717268400000, "
				+ "eventLocation=Fairmount Park\\n4231 Lansdowne Dr\\nPhiladelphia, PA 19131, title=Family Picnic}\n"));
	}

	@Test
	public void datesTakeTheirTimesOrBecomeAllDay()
	{
		EventItem evening = new EventItem();
		// The start date plus start and end time strings give a timed event that is not all day.
		evening.setLegacyDatesAndTimes("2024-06-01T00:00:00-0400", "07:00 PM", null, "09:30 PM");
		assertFalse(evening.allDay);
		assertEquals("Saturday, June 1, 2024, 7:00\u2009\u2013\u20099:30\u202fPM", evening.getDateDescription());
		EventItem day = new EventItem();
		// With no times, the event is all day, and its calendar end is the start plus 3600000 ms,
		// or one hour.
		day.setLegacyDatesAndTimes("2024-09-14T00:00:00-0400", null, null, null);
		assertTrue(day.allDay);
		assertEquals("Saturday, September 14, 2024", day.getDateDescription());
		assertEquals(day.startDate.getTime() + 3600000, day.getCalendarEndDate().getTime());
		EventItem camp = new EventItem();
		// A start and end date without times give one range that names the month once.
		camp.setLegacyDatesAndTimes("2024-07-01T00:00:00-0400", null, "2024-07-03T00:00:00-0400", null);
		assertEquals("July 1\u2009\u2013\u20093, 2024", camp.getDateDescription());
		EventItem unset = new EventItem();
		// A start that cannot be parsed gives no description, even though a time is present.
		unset.setLegacyDatesAndTimes("soon", "07:00 PM", null, null);
		assertEquals(null, unset.getDateDescription());
	}
}
