/*
 * Checks that SplashActivity decodes a deep link whose path is URL-safe Base64 JSON into the
 * pending handler and its extra headers. It also checks that SplashActivity always goes on to
 * MainActivity, with or without a usable handler.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.util.NetworkUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	@After
	public void forgetLink()
	{
		// pendingHandler is static, so it is cleared after each test to keep one test's link out
		// of the next.
		TheChurchApp.pendingHandler = null;
	}

	@Test
	public void linkCarriesUrlSafeBase64JsonThatBecomesThePendingHandlerAndSendsItsHeaders()
	{
		// "~?" encodes to "_", which only the URL-safe alphabet reads
		String json = "{\"handler\":\"rss\",\"url\":\"http://church.example/news.rss\",\"headers\":{\"sap-campaign\":\"spring~?\"}}";
		open("sapyourappkey://sap/" + Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		assertTrue(TheChurchApp.pendingHandler instanceof RssHandler);
		assertEquals("http://church.example/news.rss", TheChurchApp.pendingHandler.getFeedSource());
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// addHeadersTo fills the list with the app's current extra headers, which must now include
		// the one from the link.
		NetworkUtil.addHeadersTo(headers);
		assertTrue(headers.contains(Pair.create("sap-campaign", "spring~?")));
	}

	@Test
	public void linkWithoutAHandlerOpensHomeAlone()
	{
		// The payload is cut-off JSON with no handler in it, so no pending handler may be set.
		open("sapyourappkey://sap/" + Base64.encodeToString("{\"title\":".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		assertNull(TheChurchApp.pendingHandler);
	}

	private void open(String link)
	{
		// Only create runs, so the start of MainActivity that open asserts has to happen during
		// onCreate.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
	}
}
