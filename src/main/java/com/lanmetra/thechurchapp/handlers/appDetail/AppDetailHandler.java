/*
 * Navigation handler for the app-detail screen. AppDetailParser fills its public data (app and
 * iconPreRendered), and AppDetailFragment reads the same fields to build the screen. The handler
 * creates its fragment on first request and hands back that same instance afterwards.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AppDetailHandler extends NavigationHandler {

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	// helper objects
	protected HandlerFragment fragment = null;

	// data
	public AppDetailInfo app;
	public String theme;
	public boolean iconPreRendered;

	// header
	public String title;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	public AppDetailHandler() {
		this.type = HandlerType.AppDetail;
		// app exists before any parsing because the parser's listeners write straight into its
		// fields.
		this.app = new AppDetailInfo();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Implement Base Functionality
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public ContentParser getParser() {
		// A new parser on each call; the parser keeps no state of its own, and all results go into
		// the handler passed to parse.
		return new AppDetailParser();
	}

	@Override
	public HandlerFragment getFragment() {

		// Created lazily and kept, so every call returns the one fragment bound to this handler.
		if (this.fragment == null) {
			this.fragment = new AppDetailFragment(this);
		}
		return this.fragment;
	}
}
