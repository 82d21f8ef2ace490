/*
 * Adds reading state to a table handler. Rows are marked read in the shared preferences under one
 * key per row, the fragment is a ReaderFragment made once, and the screen opens in the fullscreen
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

/**
 * Table handler whose rows are read one after another in a pager, with the row list in a drawer.
 * Whether a row has been read is kept in the app preferences, keyed by the row's sapid.
 */
public class ReaderHandler extends TableHandler {

	private static final String READ_KEY_PREFIX = "readerItemRead_";

	public ReaderHandler() {
		super();
		type = HandlerType.Reader;
	}

	/**
	 * A row without a sapid is keyed by the feed it loads its content from.
	 */
	private static String getReadKey(TableRow row) {
		ActionHandler handler = row.getHandler();
		// With sapId "12" the key is "readerItemRead_12". Without a sapId the handler's feed
		// source is used, and with neither the key ends in "null".
		String id = (row.sapId != null || handler == null) ? row.sapId : handler.getFeedSource();
		return READ_KEY_PREFIX + id;
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			// Made once and kept, so later calls return the same fragment.
			fragment = new ReaderFragment(this);
		}
		return fragment;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = super.getIntent(context);
		// Only the target class changes; everything the table handler put on the intent stays.
		intent.setClass(context, FullscreenFragmentActivity.class);
		return intent;
	}

	public boolean isItemRead(TableRow row) {
		return TheChurchApp.getPrefs().getBoolean(getReadKey(row), false);
	}

	public void setItemRead(TableRow row) {
		// apply writes in the background, but reads made right after it still see true from
		// memory.
		TheChurchApp.getPrefs().edit().putBoolean(getReadKey(row), true).apply();
	}

	/**
	 * The pager always shows a row, so a feed without a selection opens on the first one.
	 */
	@Override
	protected void onParseCompleted() {
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		super.onParseCompleted();
	}
}
