/*
 * Checks the Contact Us rows. The email row opens a chooser that wraps a SEND intent carrying the
 * address, subject and body, and the phone row opens the dialer. Rows that have no address or
 * number toast that the content is unavailable and stay on the screen.
 */
package com.lanmetra.thechurchapp.handlers.system;

import com.lanmetra.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
	private final Device device = new Device(false);

	@Test
	public void emailAndPhoneRowsOpenMailAndDialerOrSayTheContentIsUnavailable()
	{
		String mail = device.run(Arrays.asList("tap:More", "tap:Explore", "tap:Web and Sharing", "tap:Contact Us", "tap:Email the Office"));
		assertTrue(mail, mail.contains("intent: android.intent.action.CHOOSER extras={android.intent.extra.INTENT=[android.intent.action.SEND type=plain/text "
				+ "extras={android.intent.extra.EMAIL=[office@church.example], android.intent.extra.SUBJECT=Hello, android.intent.extra.TEXT=I have a question.}], "
				+ "android.intent.extra.TITLE=Send email}\n"));
		device.step("back");
		String call = device.step("tap:Call the Office");
		assertTrue(call, call.contains("intent: android.intent.action.DIAL data=tel:15550102030\n"));
		device.step("back");
		String noAddress = device.step("tap:Prayer Requests");
		// With no address, the app stays on the Contact Us fragment and only shows a toast.
		assertTrue(noAddress, noAddress.contains("screen: FragmentHostActivity\n  Contact Us\n") && noAddress.contains("toast: This content is unavailable.\n"));
		String noNumber = device.step("tap:Prayer Line");
		// A row that lacks its number may fire no intent of any kind, not even one with an empty
		// number.
		assertTrue(noNumber, noNumber.contains("toast: This content is unavailable.\n") && !noNumber.contains("intent:"));
	}
}
