/*
 * Holds the feed's items in a public list that stays null until init runs or Gson fills it.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items read from a feed; init() gives it an empty list to add to.
 */
public class ItemList<T> {
	@Expose
	public List<T> items;

	public void init() {
		items = new ArrayList<T>();
	}
}
