/*
 * Drives the app with the Device helper through swipes, taps, holds and back presses, and checks
 * the printed screen reports. It covers the side menu's rows and badge image, each row opening its
 * screen, sharing through a chooser, and the menu still working from a screen reached deep in the
 * app. It also checks the badge's tap and hold actions, including copying diagnostics to the
 * clipboard and mailing them.
 */
package com.lanmetra.widgets.appMenu;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest
{
	/**
	 * With false, reports are only returned for the assertions and are not also printed.
	 */
	private final Device device = new Device(false);

	@Test
	public void menuShowsTheCachedRowsAndBrandingAndItsRowsOpenTheirScreensOrShare()
	{
		device.launch();
		String menu = device.step("swipe:right");
		// The last check needs Share This App to sit directly below Sermon Archive in the drawer.
		assertTrue(menu, menu.contains("  Watch\n") && menu.contains("  News\n") && menu.contains("  Sermon Archive\n  Share This App\n"));
		assertNotNull(((ImageView) device.find("#badge_logo")).getDrawable());
		String news = device.step("tap:News");
		assertTrue(news, news.contains("screen: FragmentHostActivity\n  Riverside News\n  Easter Services Announced\n"));
		String home = device.step("back");
		assertTrue(home, home.contains("screen: MainActivity\n  Riverside\n  Watch\n  Events\n  News\n  More\n  Explore\n  Sermon Archive\n"));
		device.step("swipe:right");
		String share = device.step("tap:Share");
		assertTrue(share, share.contains("intent: android.intent.action.CHOOSER extras={"));
		// The SEND intent the user would pick is printed nested inside the chooser's extras.
		assertTrue(share, share.contains("android.intent.action.SEND type=text/plain extras={android.intent.extra.TEXT=Join us at Riverside Church http://church.example/app}"));
	}

	@Test
	public void aRowOpensItsScreenFromAnActivityWithoutAnActionBar()
	{
		// run() launches the app first, then walks six screens deep before opening the side menu
		// from there.
		device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Web and Sharing", "swipe:up", "tap:Sermon to Share", "tap:Twitter", "swipe:right"));
		String news = device.step("tap:News");
		assertTrue(news, news.contains("screen: FragmentHostActivity\n  Riverside News\n"));
	}

	@Test
	public void badgeTapOpensTheBadgePageAndHoldOpensDiagnosticsToCopyOrMail()
	{
		device.launch();
		device.step("swipe:right");
		String badge = device.step("tap:#badge_logo");
		assertTrue(badge, badge.contains("intent: android.intent.action.VIEW data=http://badge.example/app-badge/menu\n"));
		device.step("back");
		// The hold argument is in seconds, so this presses the badge for 5000 ms, a long press.
		String debug = device.step("hold:#badge_logo:5");
		assertTrue(debug, debug.contains("screen: DebugActivity\n  Riverside\n  Copy\n  Email\n  sap-app-version\n  3.4.2\n"));
		String copied = device.step("tap:Copy");
		// A newline in a toast is printed as a backslash followed by n, hence the doubled
		// backslash in the Java literal.
		assertTrue(copied, copied.contains("opened: ClipboardActivity\n") && copied.contains("toast: Copied Diagnostics\\nsap-app-version,3.4.2\\n"));
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("sap-session-id,riverside-session-1\n"));
		String mail = device.step("tap:Email");
		assertTrue(mail, mail.contains("android.intent.action.SEND type=plain/text extras={android.intent.extra.EMAIL=[support@app.example], android.intent.extra.SUBJECT=App Debug Menu"));
	}
}
