/*
 * Drives the app through a Device and the shared TableTest helpers to check the grid screen. The
 * test checks the tile labels and which view holds a tile title, then taps a tile that opens a
 * browser screen and one that raises an alert. It then backs out to reach the Events list, checks
 * its row layout, and checks that a row tap sends a view intent.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.life360church.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanmetra.thechurchapp.handlers.table.TableTest.assertShows;
import static com.lanmetra.thechurchapp.handlers.table.TableTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GridTest
{
	private final Device device = new Device(false);

	@Test
	public void tilesShowTheirTitleOverlaidOrBelowAndOpenTheirScreenOrTheAlert()
	{
		String grid = open(device, "Grid");
		assertShows(grid, "Ministries", "Kids", "Students", "3", "Care", "Music");
		// The view id shows which layout rendered this tile's title, so a change to the tile
		// layouts fails here.
		assertEquals(R.id.grid_indicator_name, device.find("Kids").getId());
		assertTrue(device.step("tap:Students").contains("opened: BrowserActivity\n"));
		device.step("back");
		// A tile whose content cannot be shown puts up a dialog with this message instead of
		// opening a screen.
		assertTrue(device.step("tap:Music").contains("dialog:\n  This content cannot be shown.\n"));
		device.step("back");
		// These back steps and the two above undo the tile taps and the grid itself, leaving the
		// list that holds the Events row.
		device.step("back");
		device.step("back");
		device.step("tap:Events");
		// Event rows are laid out with the plain row layout rather than a tile.
		assertEquals(R.id.row_name, device.find("Family Picnic").getId());
		assertTrue(device.step("tap:Youth Night").contains("intent: android.intent.action.VIEW data=http://church.example/events/youth-night\n"));
	}
}
