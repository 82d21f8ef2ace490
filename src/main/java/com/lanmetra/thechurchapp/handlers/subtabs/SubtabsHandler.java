/*
 * Navigation handler for a tab row: its tabs list is filled from the "items" key by Gson or by
 * SubtabsParser, and getFragment builds one SubtabsFragment per handler and then reuses it. The
 * constructor sets the handler type and starts with an empty list, which SubtabsParser relies on
 * when it clears the list before parsing.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class SubtabsHandler extends NavigationHandler {

	/***************************************************************************
	 * Constants
	 ***************************************************************************/

	private static final String TAG = "SubtabsHandler";

	/***************************************************************************
	 * Members
	 ***************************************************************************/

	protected HandlerFragment fragment = null;
	
	/**
	 * Tab entries in display order; SubtabsFragment shows at most the first four.
	 */
	@Expose
	@SerializedName("items")
	public List<NavigationItem> tabs;

	/***************************************************************************
	 * Constructor
	 ***************************************************************************/

	public SubtabsHandler() {
		super();
		type = HandlerType.SubTabs;
		tabs = new ArrayList<NavigationItem>();
	}

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	public HandlerFragment getFragment() {
		// Created lazily and cached, so repeated calls return the same fragment with its tab
		// state.
		if (fragment == null) {
			fragment = new SubtabsFragment(this);
		}
		return fragment;
	}

	public ContentParser getParser() {
		// A new parser per call, since SubtabsParser keeps per-tab values in fields.
		return new SubtabsParser();
	}
}
