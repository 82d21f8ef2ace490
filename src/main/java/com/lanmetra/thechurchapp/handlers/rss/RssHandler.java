package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

public class RssHandler extends NavigationHandler {
	private static final String TAG = "RssHandler";
	
	protected HandlerFragment fragment = null;
	public List<RssItem> messages;
	public String title;
	
	public RssHandler(){
		super();
		type = HandlerType.RSSList;
		messages = new ArrayList<RssItem>();
	}

	@Override
	public HandlerFragment getFragment() {
		// Created on first call and cached, so repeated calls return the same fragment.
		if (fragment == null) fragment = new RssFragment(this);
		return fragment;
	}
	
	@Override
	public ContentParser getParser() {
		return new RssParser();
	}
	
	@Override
	public boolean loadData() {
		return loadData(feedUri.toString().replace("feed://", "http://"));
	}
}
