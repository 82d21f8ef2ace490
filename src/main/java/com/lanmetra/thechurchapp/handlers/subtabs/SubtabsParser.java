/*
 * Parses a subtabs XML document into the tab list of a SubtabsHandler using android.sax listeners.
 * Text listeners for each tab's name, handler, url and short_url stash values in one reused
 * NavigationItem and three fields. When a tab element ends, a NavigationHandler is built from
 * them, a copy of the item is appended, and all per-tab state is reset for the next tab. The list
 * is cleared before parsing starts.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

public class SubtabsParser implements ContentParser {

	/**
	 * Per-tab values written by the child listeners and reset by the tab end listener; they are
	 * shared by every parse call on the same instance.
	 */
	private String handlerClass = null;
	private String url = null;
	private String shortUrl = null;
	
	@Override
	public void parse(String xml, ActionHandler handler) {

		final SubtabsHandler subtabsHandler = (SubtabsHandler) handler;

		// One item is reused for every tab; the tab end listener stores a copy before reuse()
		// empties it.
		final NavigationItem tab = new NavigationItem(false);

		RootElement root = new RootElement("subtabs");

		// Each "tab" child of the root becomes one entry, in document order.
		Element tabEl = root.requireChild("tab");

		// Clear tabs
		subtabsHandler.tabs.clear();

		// Tab name
		tabEl.requireChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				tab.setName(StringUtils.sanitize("SubtabsParser", body));
			}
		});

		// Tab handler
		tabEl.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handlerClass = body;
			}
		});

		// Tab url
		tabEl.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			@SuppressWarnings("unused")
			public void end(String body) {
				url = body;
			}
		});

		tabEl.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
			@SuppressWarnings("unused")
			public void end(String body) {
				shortUrl = body;
			}
		});

		// Store tab
		tabEl.setEndElementListener(new EndElementListener() {
			@SuppressWarnings("unused")
			public void end() {
				// Url and short_url are optional, so they may still be null here; name and handler
				// are required children. An unknown handler name gives no handler.
				NavigationHandler navigationHandler = NavigationHandler.CreateHandler(handlerClass, url);
				if (shortUrl != null && navigationHandler != null) 
					navigationHandler.setShortUrl(shortUrl);
				
				tab.setNavigationHandler(navigationHandler);
				// Copying before reuse keeps the stored entry from being wiped when the next tab
				// is filled.
				subtabsHandler.tabs.add(tab.copy());
				tab.reuse();
				// Reset so a tab lacking url or short_url gets null instead of the previous tab's
				// value.
				handlerClass = null;
				url = null;
				shortUrl = null;
			}
		});

		// now parse
		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i("SubtabsParser", "Parsed");
		} catch (Exception e) {
			// Any parse failure is rethrown unchecked; tabs added before the failure stay in the
			// list.
			throw new RuntimeException(e);
		}
	}
}
