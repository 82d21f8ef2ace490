/*
 * Builds a two-tab screen, Bible books and translations, on top of the shared sub-tab fragment.
 * initializeContent rebuilds the tabs, titles the screen from the handler's book display name and
 * shows the content. onTabChanged then matches the selected tab id against the localized tab
 * titles. It creates each tab's fragment the first time that tab is chosen and reuses it after
 * that.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment;
import com.lanmetra.thechurchapp.life360church.R;

public class BibleTabHandler extends SubtabsFragment {
	private int tabCount = 0;
	private Fragment booksFragment = null, translationsFragment = null;

	public BibleTabHandler() {
		super();
	}

	@SuppressLint("ValidFragment")
	public BibleTabHandler(NavigationHandler handler) {
		super(handler);
	}

	/**
	 * Resolves the title through the attached activity, so this is only valid while the fragment
	 * is attached; a null tag never matches.
	 */
	private boolean matchesResource(String tabTag, int titleResId) {
		String title = getActivity().getResources().getString(titleResId);
		return (null != tabTag && tabTag.equals(title));
	}

	@Override
	public void initializeContent() {
		// clear
		tabHost.clearAllTabs();

		// add tabs
		this.addTabFromResource(R.string.fcbh_books, true, Fragment.class, null);
		this.addTabFromResource(R.string.fcbh_translations, false, Fragment.class, null);
		tabCount = tabHost.getTabWidget().getTabCount();

		// The handler must be a BibleHandler, or this cast throws ClassCastException.
		setTitle(((BibleHandler) handler).bookDisplayName);

		showContent();
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab ids that match neither title are ignored and leave the current fragment in place.
		if (matchesResource(tabId, R.string.fcbh_books)) {
			// books
			if (booksFragment == null) {
				booksFragment = new BibleBookFragment(this.handler);
			}
			showFragment(booksFragment, tabId);
		} else if (matchesResource(tabId, R.string.fcbh_translations)) {
			// translations
			if (translationsFragment == null) {
				translationsFragment = new BibleTranslationsFragment(this.handler);
			}
			showFragment(translationsFragment, tabId);
		}
	}
}
