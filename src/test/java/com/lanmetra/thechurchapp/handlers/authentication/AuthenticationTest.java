/*
 * Tests the members sign-in form reached through the menus. Empty or wrong credentials raise a
 * failure dialog, an expired membership is offered a Fix that opens a renewal page, the right
 * login opens the members page, and Remember me stores or drops the login in the app's shared
 * preferences. The last test feeds AuthenticationResultParser raw responses directly to show how
 * the tags pick the status, and that input which is not XML yields null.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.content.SharedPreferences;
import android.view.View;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.TheChurchApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest
{
	private final Device device = new Device(false);

	private String open()
	{
		// Menu path from the home screen to the sign-in form; returns the form's screen output.
		return device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Inbox and Settings", "tap:Members sign-in"));
	}

	private String signIn(String username, String password)
	{
		// "type:#id=text" enters the text into the view with that id.
		device.step("type:#username=" + username);
		device.step("type:#password=" + password);
		return device.step("tap:Sign in");
	}

	/**
	 * Device.server returns Object, so the log is cast unchecked. Its last entry is the request
	 * made by the most recent step.
	 */
	@SuppressWarnings("unchecked")
	private static String lastRequest()
	{
		List<String> requests = (List<String>) Device.server("requests");
		return requests.get(requests.size() - 1);
	}

	@Test
	public void wrongOrEmptyPasswordIsRejectedAndAnExpiredMemberIsOfferedTheFix()
	{
		String form = open();
		assertTrue(form, form.contains("  Sign in\n  (hint) Username\n  (hint) Password\n  Remember me\n  Sign in\n"));
		// The banner is shown and opens the membership page.
		assertEquals(View.VISIBLE, device.find("#banner").getVisibility());
		assertTrue(device.step("tap:#banner").contains("intent: android.intent.action.VIEW data=http://church.example/inbox/membership.html\n"));
		device.step("back");
		// Tapping Sign in with both fields empty is rejected the same way as a wrong password.
		assertTrue(device.step("tap:Sign in").contains("dialog:\n  Authentication failed\n  OK\n"));
		device.step("tap:OK");
		String wrong = signIn("maria", "wrong");
		assertTrue(wrong, wrong.contains("dialog:\n  Authentication failed\n  OK\n"));
		// The username is sent as it is, and the password only in hashed form.
		assertEquals("GET http://church.example/inbox/auth?username=maria&hashedPassword=a4dfe3c24e51417e8939d513d7b26172a2844ee5", lastRequest());
		device.step("tap:OK");
		String expired = signIn("john", "hope");
		// A rejection that carries a link gives the dialog Fix and Ignore in place of OK.
		assertTrue(expired, expired.contains("dialog:\n  Authentication failed Your membership has expired\n  Fix\n  Ignore\n"));
		assertTrue(device.step("tap:Fix").contains("intent: android.intent.action.VIEW data=http://church.example/inbox/renew.html\n"));
	}

	@Test
	public void rightPasswordOpensTheMembersPageAndRememberMeKeepsTheLogin()
	{
		open();
		device.step("tap:Remember me");
		String members = signIn("maria", "grace");
		assertTrue(members, members.contains("screen: FragmentHostActivity\n  Members\n  Church directory\n  Members only\n  Serving rota\n"));
		SharedPreferences prefs = TheChurchApp.getPrefs();
		// Remember me stores the flag and both credentials under these preference keys.
		assertTrue(prefs.getBoolean("authRemember", false));
		assertEquals("maria", prefs.getString("authUsername", null));
		assertEquals("grace", prefs.getString("authPassword", null));
		// Back from the members page shows the form filled in from the stored login.
		assertTrue(device.step("back").contains("  Sign in\n  maria\n  grace\n  Remember me\n"));
		device.step("tap:Remember me");
		// Unticking Remember me removes the stored username.
		assertNull(prefs.getString("authUsername", null));
	}

	@Test
	public void theResponseSetsTheStatusByItsLastTagAndDefaultsToRejected()
	{
		AuthenticationResultParser parser = new AuthenticationResultParser();
		assertEquals(AuthenticationStatus.ACCEPTED, parser.parseResult("<response><accepted/></response>").getStatus());
		AuthenticationResult rejected = parser.parseResult("<response><rejected>Bad password</rejected></response>");
		assertEquals(AuthenticationStatus.REJECTED, rejected.getStatus());
		assertEquals("Bad password", rejected.getMessage());
		// A rejected element followed by link and linkname gives REJECTED_WITH_ACTION, so the
		// later tags decide the status.
		AuthenticationResult fix = parser.parseResult("<response><rejected>Expired</rejected><link>http://x/renew</link><linkname>Renew</linkname></response>");
		assertEquals(AuthenticationStatus.REJECTED_WITH_ACTION, fix.getStatus());
		assertEquals("http://x/renew", fix.getLink());
		// A response with no status tag defaults to REJECTED.
		assertEquals(AuthenticationStatus.REJECTED, parser.parseResult("<response/>").getStatus());
		// Input that is not XML gives null rather than a result.
		assertNull(parser.parseResult("not xml"));
	}
}
