/*
 * Keeps header items in slot order. addItem creates the list on demand and inserts by position,
 * getItem bounds-checks every lookup, and getImageUrls gathers the items' images for a given
 * width.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's header: its title, tint color and the banner or featured items shown above the content.
 */
public class Header extends ItemList<HeaderItem> {
	public enum HeaderStyle { Banner, Featured }

	@Expose
	public String title;

	@Expose
	public String tintColorHex;

	@Expose
	public HeaderStyle style;

	/**
	 * Puts the item in its slot (0 first, 1 second); a slot past the end appends.
	 */
	public void addItem(HeaderItem item, int position) {
		if (items == null) {
			init();
		}
		item.position = position;
		// The slot is clamped to the list size: with one item, position 3 inserts at index 1,
		// while item.position stays 3.
		items.add(Math.min(position, items.size()), item);
	}

	public HeaderItem getItem(int position) {
		return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	/**
	 * The image URL of each item that has one, in item order.
	 */
	public List<URL> getImageUrls(int targetWidth) {
		// Items without a URL are skipped, so indexes in this list need not match item positions.
		List<URL> urls = new ArrayList<URL>();
		if (items != null) {
			for (HeaderItem item : items) {
				URL url = item != null ? item.getImageUrl(targetWidth) : null;
				if (url != null) {
					urls.add(url);
				}
			}
		}
		return urls;
	}
}
