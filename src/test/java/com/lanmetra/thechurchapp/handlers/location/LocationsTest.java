/*
 * Tests the campuses feature on simulated devices of three kinds: map provider "google", "amazon"
 * or none. Each device has a location fix set near the campuses. The Device walks through Explore
 * to the campus list, then the test checks the map pins, the popup, the drawer sorted by distance,
 * the detail screen and the intents its rows send. The last tests call the parsers and
 * LocationUtil directly to check maps URIs, sorting before and after a fix, and distance
 * formatting in two locales. A @Before hook clears LocationUtil's static instance so that no fix
 * or provider carries over between tests.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.Manifest;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.host.Device;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.widgets.map.MapWidget;
import com.lanmetra.widgets.map.PinMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationsTest
{
	/**
	 * Each campus appears as name, address and distance, nearest first from the fix that
	 * openCampuses sets; the map drawer, the amazon drawer and the no-maps list all show this same
	 * block.
	 */
	private static final String DRAWER = "  Riverside Downtown\n  100 Market St Philadelphia, PA 19106\n  0.3 mi\n  Riverside North\n  25 Church Rd Lansdale, PA 19446\n  21.2 mi\n"
			+ "  Riverside Bay & Harbor\n  8 Boardwalk Ave Atlantic City, NJ 08401\n  56.4 mi\n  Riverside West\n  310 King St Lancaster, PA 17603\n  61.1 mi\n";

	private final Device device = new Device(false);

	@Before
	public void freshProcess()
	{
		// LocationUtil keeps a static singleton that would still hold the previous test's fix;
		// nulling it by reflection makes the next getInstance build a fresh one.
		ReflectionHelpers.setStaticField(LocationUtil.class, "instance", null);
	}

	/** A phone of that kind, near Independence Hall, opens the campuses from the Explore tab. */
	private String openCampuses(String kind)
	{
		// Kind and location are set before launch, so the app starts with that provider and a fix
		// already in place.
		device.step("device:" + kind);
		device.step("location:39.95,-75.16");
		device.launch();
		device.step("tap:Explore");
		device.step("tap:Locations and Events");
		return device.step("tap:Our Campuses");
	}

	@Test
	public void mapShowsAPinPerCampusADrawerByDistanceAndAPopupThatOpensTheDetail()
	{
		String map = openCampuses("google");
		assertTrue(map, map.contains("screen: FragmentHostActivity\n  Campuses\nopened: FragmentHostActivity\n"));
		// The pin view has no text for device.find, so find walks the view tree from the root to
		// the first PinMapView.
		PinMapView pins = (PinMapView) find(device.find("Campuses").getRootView(), PinMapView.class);
		// Screen position of the pin at index 1, which the popup text below shows to be the North
		// campus.
		Point north = pins.toScreenPoint(1);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart, 10 px above the pin's point, form a tap the map view takes
		// as a hit on that pin.
		pins.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, north.x, north.y - 10, 0));
		pins.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, north.x, north.y - 10, 0));
		// Lets posted work run so the popup is in the dump.
		String popup = device.step("wait:1");
		assertTrue(popup, popup.contains("  Campuses\n  Riverside North\n  25 Church Rd Lansdale, PA 19446\n  21.2 mi\n"));
		String drawer = device.step("tap:Locations");
		assertTrue(drawer, drawer.contains("  Campuses\n" + DRAWER));
		// The campus name is tapped twice, as in the other map tests: the first tap picks the
		// campus and the second opens its detail.
		device.step("tap:Riverside Downtown");
		String detail = device.step("tap:Riverside Downtown");
		assertTrue(detail, detail.contains("  Campuses\n  Riverside Downtown\n  Get directions\n  100 Market St Philadelphia, PA 19106\n  Location\n"));
		MapWidget small = (MapWidget) find(device.find("Get directions").getRootView(), MapWidget.class);
		// The small map must be showing, disabled, and 16:9, with height width*9/16, so a 320 px
		// width gives 180 px.
		assertTrue(small.isShown() && small.getHeight() == small.getWidth() * 9 / 16 && !small.isEnabled());
	}

	@Test
	public void aCampusPickedBeforeTheFixOpensItselfOnceTheFixSortsTheList()
	{
		// With the permission granted and no fix yet, the list is sorted by title when North is
		// picked; the fix that arrives afterwards re-sorts the list, and the detail must still be
		// North's.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		device.step("device:google");
		device.launch();
		device.step("tap:Explore");
		device.step("tap:Locations and Events");
		device.step("tap:Our Campuses");
		device.step("tap:Locations");
		device.step("tap:Riverside North");
		device.step("location:39.95,-75.16");
		String detail = device.step("tap:Riverside North");
		assertTrue(detail, detail.contains("  Campuses\n  Riverside North\n  Get directions\n  25 Church Rd Lansdale, PA 19446\n"));
	}

	@Test
	public void amazonDeviceShowsTheMapAndDetailInItsOwnActivity()
	{
		String map = openCampuses("amazon");
		assertTrue(map, map.contains("screen: AmazonLocationsMapActivity\n"));
		// The menu button only serves to reach the root view, where the pin map must be showing.
		assertTrue(find(device.find("#drawerMenuButton").getRootView(), PinMapView.class).isShown());
		assertTrue(device.step("tap:Locations").contains(DRAWER));
		device.step("tap:Riverside North");
		String detail = device.step("tap:Riverside North");
		// On the amazon kind the detail opens inside AmazonLocationsMapActivity rather than a
		// fragment host.
		assertTrue(detail, detail.contains("screen: AmazonLocationsMapActivity\n  Riverside\n  Riverside North\n  Get directions\n") && detail.contains("opened: AmazonLocationsMapActivity\n"));
	}

	@Test
	public void withoutMapsTheListIsSortedByDistanceAndARowOpensTheDetail()
	{
		String list = openCampuses("nomaps");
		// With no map provider the first screen is the distance-sorted list itself.
		assertTrue(list, list.contains("screen: FragmentHostActivity\n  Riverside\n" + DRAWER));
		String detail = device.step("tap:Riverside North");
		assertTrue(detail, detail.contains("  Campuses\n  Riverside North\n  Get directions\n  25 Church Rd Lansdale, PA 19446\n  Location\n"));
	}

	@Test
	public void detailShowsItsRowsAndDirectionsStartAtTheFix()
	{
		openCampuses("nomaps");
		device.step("tap:Riverside Downtown");
		// Scrolls the detail so its lower rows are laid out and appear in the dump.
		String rows = device.step("swipe:up");
		assertTrue(rows, rows.contains("  Service Times\n  Sun 9am & 11am\n  Website\n  http://church.example/campuses/downtown\n  Phone\n  215-555-0100\n"
				+ "  Kids Check-in\n  Lobby, 15 minutes before service\n"));
		assertTrue(device.step("tap:Website").contains("intent: android.intent.action.VIEW data=http://church.example/campuses/downtown\n"));
		device.step("back");
		// The dial intent carries only the digits; the dashes of the shown number are dropped.
		assertTrue(device.step("tap:Phone").contains("intent: android.intent.action.DIAL data=tel:2155550100\n"));
		device.step("back");
		String directions = device.step("tap:Get directions");
		// saddr is the fix to six decimals, daddr the address with spaces as + and the comma
		// escaped, and sll the campus's own coordinates.
		assertTrue(directions, directions.contains("intent: android.intent.action.VIEW data=http://maps.google.com/maps?saddr=39.950000,-75.160000"
				+ "&daddr=100+Market+St+Philadelphia%2C+PA+19106&sll=39.952600,-75.165200\n"));
	}

	@Test
	public void providerFollowsTheDevice()
	{
		// The provider changes with each device step and with a direct manufacturer change and no
		// restart, so it is read again on every call.
		assertEquals(LocationUtil.MapProvider.NONE, LocationUtil.getMapProvider());
		device.step("device:google");
		assertEquals(LocationUtil.MapProvider.GOOGLE, LocationUtil.getMapProvider());
		device.step("device:amazon");
		assertEquals(LocationUtil.MapProvider.AMAZON, LocationUtil.getMapProvider());
		ShadowBuild.setManufacturer("Samsung");
		assertEquals(LocationUtil.MapProvider.NONE, LocationUtil.getMapProvider());
	}

	@Test
	public void mapsUriSearchesWithoutAFixAndRoutesFromIt()
	{
		Location located = parse("<location><name>A</name><latitude>40.5</latitude><longitude>-75.25</longitude><address><line>1 Main St</line><line>Town</line></address></location>");
		// This location has no latitude or longitude, so its URIs never carry ll or sll.
		Location addressOnly = parse("<location><name>B</name><address><line>2 Elm St</line></address></location>");
		// Without a fix the URI searches: q is the address lines joined with +, ll the coordinates
		// to six decimals, z=16; ll is left out when there are no coordinates.
		assertEquals("http://maps.google.com/maps?q=1+Main+St+Town&ll=40.500000,-75.250000&z=16", located.getGoogleMapsUri().toString());
		assertEquals("http://maps.google.com/maps?q=2+Elm+St&z=16", addressOnly.getGoogleMapsUri().toString());
		device.step("location:40,-75");
		// With a fix the URI routes instead: saddr is the fix, daddr the address, and sll is added
		// only when the location has coordinates.
		assertEquals("http://maps.google.com/maps?saddr=40.000000,-75.000000&daddr=1+Main+St+Town&sll=40.500000,-75.250000", located.getGoogleMapsUri().toString());
		assertEquals("http://maps.google.com/maps?saddr=40.000000,-75.000000&daddr=2+Elm+St", addressOnly.getGoogleMapsUri().toString());
	}

	@Test
	public void feedKeepsTextAndAttributesAndSortsByTitleUntilAFixThenByDistance()
	{
		LocationsHandler handler = new LocationsHandler();
		// The feed carries an escaped ampersand in a name and an id attribute; the three locations
		// lie at latitudes 41, 45 and 40.5, all at longitude -75.
		new LocationsParser().parse("<?xml version=\"1.0\"?><data><title>Sites</title><location id=\"9\"><name>Zion &amp; Co</name><latitude>41</latitude><longitude>-75</longitude></location>"
				+ "<location><name>Alpha</name><latitude>45</latitude><longitude>-75</longitude></location><location><name>Mid</name><latitude>40.5</latitude><longitude>-75</longitude></location></data>", handler);
		assertEquals("Sites", handler.getTitle());
		// With no fix yet the sort is by title.
		handler.sortLocations();
		assertEquals("Alpha Mid Zion & Co", titles(handler));
		device.step("location:40,-75");
		// Takes the fix from the location step, so the next sort is by distance from 40,-75: Mid
		// at 40.5 is nearest, then Zion at 41, then Alpha at 45.
		LocationUtil.getInstance().getLocation(null);
		handler.sortLocations();
		assertEquals("Mid Zion & Co Alpha", titles(handler));
		// Mid is half a degree of latitude away: 34.5 mi with one decimal in the US locale, and
		// 55,5 km with a decimal comma under GERMANY.
		assertEquals("34.5 mi", LocationUtil.formatDistance(LocationUtil.distanceFrom(handler.getLocations().get(0))));
		Locale.setDefault(Locale.GERMANY);
		assertEquals("55,5 km", LocationUtil.formatDistance(LocationUtil.distanceFrom(handler.getLocations().get(0))));
		// The default locale is JVM-wide, so it is put back to keep later tests in miles.
		Locale.setDefault(Locale.US);
	}

	private static Location parse(String xml)
	{
		return new LocationParser().parse(xml);
	}

	private static String titles(LocationsHandler handler)
	{
		StringBuilder titles = new StringBuilder();
		for (Location location : handler.getLocations())
			titles.append(titles.length() > 0 ? " " : "").append(location.title);
		return titles.toString();
	}

	/**
	 * Depth-first search that returns the first view of the type, the given view included, or null
	 * when none is found.
	 */
	private static View find(View view, Class<?> type)
	{
		if (type.isInstance(view))
			return view;
		// Checking instanceof in the loop condition ends the loop at once for leaf views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
