/*
 * Checks how the app takes its setup. ApplicationInstance.loadConfig keeps each constant as text
 * and throws JSONException when the "constants" object is absent. A setup file lacking
 * structure_url makes the launched Device show its error screen. A failed setup request is sent to
 * the platform hosts in a fixed order before the callback's onError runs. The server's request log
 * is shared, so the last test records its size before the call and reads only what came after.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.host.Device;
import com.lanmetra.util.ApplicationInstance;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SetupTest
{
	@Rule
	public TemporaryFolder content = new TemporaryFolder();

	private final Device device = new Device(false);

	@Test
	public void setupReadsEachConstantAsTextAndRequiresTheConstants() throws JSONException
	{
		// An anonymous subclass with no overrides; only loadConfig and getConstants are exercised
		// on it.
		ApplicationInstance app = new ApplicationInstance("SETUP")
		{
		};
		app.loadConfig("{\"constants\":{\"structure_url\":\"http://church.example/structure.xml\",\"feature_notifications\":1}}");
		// The JSON number 1 comes back as the string "1", so constants are read as text whatever
		// their JSON type.
		assertEquals("1", app.getConstants().get("feature_notifications"));
		try
		{
			// A config with no "constants" object must throw JSONException; reaching fail means it
			// was accepted.
			app.loadConfig("{\"cache_manifest\":{\"url\":\"http://church.example/cache/manifest.json\"}}");
			fail("a setup without constants was taken");
		}
		catch (JSONException expected)
		{
		}
	}

	@Test
	public void setupWithoutStructureUrlShowsTheErrorScreen() throws IOException
	{
		File apps = content.newFolder("apps");
		// The constants hold only callback_url, so the setup read at launch has no structure_url.
		Files.write(new File(apps, "YOUR_APP_KEY.json").toPath(), "{\"constants\":{\"callback_url\":\"http://api.churchapp-platform.example/apps/YOUR_APP_KEY/callback/\"}}".getBytes());
		// Set before launch so the device reads its content from the temporary folder.
		System.setProperty("content.dir", content.getRoot().getPath());
		try
		{
			String error = device.launch();
			// The whole launch output is the assertion message, so a failure shows what was on
			// screen.
			assertTrue(error, error.contains("screen: ErrorActivity\n  Riverside\n  Something went wrong\n"));
		}
		finally
		{
			// Cleared in finally so that even a failed assertion leaves the property unset for
			// later tests.
			System.clearProperty("content.dir");
		}
	}

	@Test
	public void failedSetupTriesEachPlatformHostInTurnThenReportsTheError()
	{
		device.launch();
		// The simulated server now fails requests, so loadSetup cannot succeed on any host.
		device.step("server:down");
		int before = ((List<?>) Device.server("requests")).size();
		// A one-element array lets the anonymous callback hand the error back, since a captured
		// local must be effectively final.
		final Exception[] error = new Exception[1];
		LanmetraApi.getInstance().loadSetup("YOUR_APP_KEY", new ResultCallback()
		{
			@Override
			public void onError(Exception e)
			{
				error[0] = e;
			}

			@Override
			public void onResult(String response)
			{
				fail(response);
			}

			@Override
			public void onToggle(boolean success)
			{
			}
		});
		// Gives the asynchronous load time to finish its tries before the log is read.
		device.step("wait:1");
		List<?> requests = (List<?>) Device.server("requests");
		List<String> hosts = new ArrayList<String>();
		for (Object request : requests.subList(before, requests.size()))
		{
			String host = request.toString().split("/")[2];
			// Only setup requests count, and a host repeated back to back is kept once, so retries
			// on one host do not add entries: api, api, api1, api2 gives three hosts.
			if (request.toString().contains("/setup?") && (hosts.isEmpty() || !hosts.get(hosts.size() - 1).equals(host)))
				hosts.add(host);
		}
		assertEquals(Arrays.asList("api.churchapp-platform.example", "api1.churchapp-platform.example", "api2.churchapp-platform.example"), hosts);
		assertNotNull(error[0]);
	}
}
