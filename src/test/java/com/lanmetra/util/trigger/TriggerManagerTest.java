/*
 * Checks that loading a JSON list of trigger items builds showcase handlers for them, that binding
 * a view to a key makes the first item of that key not yet marked shown the pending one, and that
 * marks made through one manager are seen by managers created later.
 */
package com.lanmetra.util.trigger;

import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TriggerManagerTest
{
	private static String item(String key, String sapid)
	{
		return String.format("{\"trigger_key\":\"%s\",\"sapid\":\"%s\",\"actions\":{\"type\":\"content\",\"handler\":\"showcase\",\"url\":\"http://church.example/s.json\"}}", key, sapid);
	}

	@Test
	public void theFirstUnseenItemOfTheKeyGoesPendingAndShownFlagsOutliveTheManager()
	{
		// Two items share the SIDEMENU key, so the test can check the order in which they are
		// picked.
		String setup = "[" + item("googlecast", "cast") + "," + item("sidemenu", "menu-1") + "," + item("sidemenu", "menu-2") + "]";
		TriggerManager first = new TriggerManager();
		first.loadItems(setup);
		List<TriggerItem> items = ReflectionHelpers.getField(first, "items");
		assertTrue(items.get(1).handler instanceof ShowcaseContentHandler);
		first.markShown(items.get(1));

		TriggerManager next = new TriggerManager();
		next.loadItems(setup);
		next.bindView(TriggerKey.SIDEMENU, 42);
		TriggerItem pending = ReflectionHelpers.getField(next, "pendingItem");
		// menu-1 was marked by the first manager, so the second SIDEMENU item, menu-2, is pending,
		// and it carries the bound view id 42.
		assertEquals("menu-2 42", pending.showcaseId + " " + pending.targetViewId);
		next.markShown(pending);

		TriggerManager last = new TriggerManager();
		last.loadItems(setup);
		last.bindView(TriggerKey.SIDEMENU, 42);
		// Both SIDEMENU items are now marked, so binding the view leaves nothing pending.
		assertNull(ReflectionHelpers.getField(last, "pendingItem"));
	}
}
