/*
 * Holds navigation items in a fixed pair of groups, placed before and after a set of buttons. Each
 * group may be tagged with a display position. Adding to either group first creates both groups.
 * Lookup by position falls back to a group's index when it has no position set.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class ItemGroupList extends ArrayList<ItemGroupList.ItemGroup> {

	public final static int GROUP_INDEX_PREBUTTONS = 0;
	public final static int GROUP_INDEX_POSTBUTTONS = 1;
	public final static int GROUP_INDEX_MAX = 2;

	class ItemGroup extends ItemList<NavigationItem> {
		@Expose
		public int position = -1;
	}

	/**
	 * Ignores a group index outside 0 and 1. A negative item index appends; any other index must
	 * lie within the group's current size, or List.add throws.
	 */
	public void addItem(int groupIndex, int index, NavigationItem item) {
		if (groupIndex >= 0 && groupIndex < GROUP_INDEX_MAX) {
			while (size() < GROUP_INDEX_MAX) {
				// remember, this is very specific to the pre-/post- buttons
				// not generic
				ItemGroup itemGroup = new ItemGroup();
				itemGroup.init();
				this.add(itemGroup);
			}

			List<NavigationItem> items = this.get(groupIndex).items;
			items.add(index >= 0 ? index : items.size(), item);
		}
	}

	public void addItem(int groupIndex, NavigationItem item) {
		addItem(groupIndex, -1, item);
	}

	public List<NavigationItem> getItems(int position) {
		List<NavigationItem> items = null;

		// groups without an explicit position are matched by their index
		for (int i = 0; i < this.size(); i++) {
			ItemGroup itemGroup = this.get(i);
			if (itemGroup.position == position || itemGroup.position < 0 && i == position) {
				items = itemGroup.items;
				break;
			}
		}

		return items;
	}

	public boolean hasItems() {
		boolean hasItems = false;
		for (int i = 0; i < this.size(); i++) {
			ItemGroup itemGroup = this.get(i);
			if (itemGroup.items != null && !itemGroup.items.isEmpty()) {
				hasItems = true;
				break;
			}
		}
		return hasItems;
	}

	public boolean hasItems(int groupIndex) {
		// Returns false for an out-of-range index and for a group that has not been created yet.
		return groupIndex >= 0 && groupIndex < GROUP_INDEX_MAX && this.size() > groupIndex && !this.get(groupIndex).items.isEmpty();
	}
}
