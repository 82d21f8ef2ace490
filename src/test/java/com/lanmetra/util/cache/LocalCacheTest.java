/*
 * Checks that, with app launch blocked, LocalCache applies a pending manifest only when the
 * downloaded file's MD5 equals the hash it was given. A made-up hash makes onToggle report false,
 * and the server's own MD5 of the manifest file makes it report true.
 */
package com.lanmetra.util.cache;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.api.ResultCallback;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest
{
	private final Device device = new Device(false);

	@Test
	public void blockedLaunchTakesTheManifestOnlyWhenItsMd5MatchesTheSetupHash()
	{
		assertEquals(Boolean.FALSE, load("0123456789abcdef0123456789abcdef"));
		assertEquals(Boolean.TRUE, load((String) Device.server("md5", new File("stubs/content/church.example/cache/manifest.json"))));
	}

	private Boolean load(String hash)
	{
		// A one-element array lets the anonymous callback store the result; it stays null if
		// onToggle never runs within the wait.
		final Boolean[] taken = new Boolean[1];
		ApplicationInstance.getCurrentInstance().setBlockAppLaunch(true);
		// The hash is put into the cache's name as well as being passed with the manifest.
		LocalCache cache = new LocalCache("HASH" + hash);
		cache.setDelegate(new ResultCallback()
		{
			@Override
			public void onError(Exception error)
			{
			}

			@Override
			public void onResult(String response)
			{
			}

			@Override
			public void onToggle(boolean success)
			{
				taken[0] = success;
			}
		});
		cache.initializePendingManifest("http://church.example/cache/manifest.json", hash);
		// One second of device time lets the download and the hash check finish before the result
		// is read.
		device.step("wait:1");
		return taken[0];
	}
}
