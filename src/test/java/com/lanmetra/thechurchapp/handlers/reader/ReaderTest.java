/*
 * Drives the reader: it opens on a post, shares it through another app's menu entry, shows the
 * hidden bars with a tap on the page and picks a post from the Posts drawer. It then checks row
 * alpha values, where a faded row is a read post, and that read state survives leaving and
 * reopening the reader.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.life360church.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.lanmetra.thechurchapp.handlers.table.TableTest.assertShows;
import static com.lanmetra.thechurchapp.handlers.table.TableTest.open;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest
{
	private final Device device = new Device(false);

	@Test
	public void drawerPicksThePostReadPostsFadeAndStayReadAndTheShareMenuSharesThePost()
	{
		String reader = open(device, "Reader");
		assertTrue(reader, reader.contains("  Come to me, all who are weary.\nopened: FullscreenFragmentActivity\n"));
		// The share goes out as plain text, the post title followed by its link.
		String shared = device.step("menu:" + Device.OTHER_APP + ".Main");
		assertTrue(shared, shared.contains("intent: android.intent.action.SEND type=text/plain extras={android.intent.extra.TEXT=Rest for the Weary http://church.example/blog/rest}\n"));
		device.step("back");
		// the bars hid when the page was ready; a tap on it shows them and Posts for 3 s (a step settles longer)
		View page = device.find("#reader_webview");
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and point make a tap on the page.
		page.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		page.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		// Idling only 400 ms keeps the test well inside the 3 s that Posts stays shown.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertShows(device.step("tap:Posts"), "Rest for the Weary", "June 2, 2025", "Pastor Ann", "Why We Sing", "A Letter Home", "Missions team");
		device.step("tap:Why We Sing");
		// Four seconds is past the 3 s window, so the bars and Posts have hidden again.
		device.step("wait:4");
		assertNull(device.find("Posts"));
		float[] alphas = rowAlphas();
		// Row 0, the post read first, is faded to 0.5, while the selected post and the unread one
		// stay at 1.
		assertTrue(alphas[0] == 0.5f && alphas[1] == 1f && alphas[2] == 1f);
		device.step("back");
		device.step("tap:Reader");
		alphas = rowAlphas();
		// both earlier posts are still read; the one the screen selects again is not faded
		assertTrue(alphas[0] + alphas[1] == 1.5f && alphas[2] == 1f);
	}

	private float[] rowAlphas()
	{
		// The list is reached by its id from the pager's root view, and each row's name view
		// carries the alpha.
		ListView rows = (ListView) device.find("#viewPager").getRootView().findViewById(android.R.id.list);
		float[] alphas = new float[rows.getChildCount()];
		for (int i = 0; i < alphas.length; i++)
			alphas[i] = rows.getChildAt(i).findViewById(R.id.row_name).getAlpha();
		return alphas;
	}
}
