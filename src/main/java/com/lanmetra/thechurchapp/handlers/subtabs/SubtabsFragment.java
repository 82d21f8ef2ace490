/*
 * Shows a row of up to four sub-tabs for a SubtabsHandler and swaps each tab's content fragment
 * into R.id.realtabcontent through the child fragment manager. onCreateView must run first: it
 * sets up the FragmentTabHost with a single "blank" tab. initializeContent then rebuilds the tabs
 * from the handler's tabs list and reselects currentTab. Each tab holds only an empty placeholder,
 * so onTabChanged maps the selected index to a NavigationItem, shows that item's handler fragment
 * under the tag tabId + "CONTENT" via showFragment, and starts the handler's data load. The
 * initializing flag keeps tab-change callbacks fired during rebuilding from overwriting the
 * remembered selection.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.ArrayList;
import java.util.List;

public class SubtabsFragment extends HandlerFragment implements TabHost.OnTabChangeListener {

	/***************************************************************************
	 * Members
	 ***************************************************************************/

	protected FragmentTabHost tabHost;
	/**
	 * Tags of content fragments added by showFragment, in first-shown order; created only by the
	 * handler constructor and cleared in onDetach when the activity is finishing.
	 */
	private ArrayList<String> tabTags;
	/**
	 * Lazily created ErrorFragment shown whenever a tab has no content fragment; the one instance
	 * is reused for all such tabs.
	 */
	private ErrorFragment blankFragment;

	/**
	 * Index of the tab last selected outside of rebuilding; initializeContent reselects it, so a
	 * rebuilt tab row reopens on the same tab.
	 */
	protected int currentTab = 0;
	/**
	 * True while tabs are being rebuilt, so onTabChanged does not record the index as the current
	 * selection.
	 */
	protected boolean initializing = false;

	/***************************************************************************
	 * Constructor
	 ***************************************************************************/

	public SubtabsFragment() {

	}
	
	@SuppressLint("ValidFragment")
	public SubtabsFragment(NavigationHandler handler) {
		super(handler);
		tabTags = new ArrayList<String>();
	}

	/***************************************************************************
	 * Private Methods
	 ***************************************************************************/

	protected void resetTabs() {
		// Leaves exactly one untitled tab tagged "blank", which stays until initializeContent adds
		// real tabs.
		tabHost.clearAllTabs();
		addPlainTab("blank", "", true);
	}

	/**
	 * The resolved string serves as both the tab tag and its label; reading resources through
	 * getActivity() requires the fragment to be attached.
	 */
	protected void addTabFromResource(int titleResId, boolean isFirstTab, Class<?> fragment, Bundle bundle) {
		String title = getActivity().getResources().getString(titleResId);
		addTab(title, title, isFirstTab, fragment, bundle);
	}

	protected void showFragment(Fragment fragment, String tag) {
		// A null fragment, as from a tab whose item has no handler, is replaced by the shared
		// ErrorFragment.
		if (fragment == null) {
			if (blankFragment == null) {
				blankFragment = new ErrorFragment();
			}
			fragment = blankFragment;
		}

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		boolean added = false;

		// The one to show is reattached, a different fragment under the requested tag is replaced,
		// and all others are detached so only one stays visible. Example: tags ["0CONTENT",
		// "1CONTENT"] with tab 1's fragment requested again gives a detach of 0CONTENT and an
		// attach of 1CONTENT.
		for (String t : tabTags) {
			Fragment f = fm.findFragmentByTag(t);
			// A tag whose fragment is no longer in the manager is skipped.
			if (f == null) {

			} else if (f.equals(fragment)) {
				ft.attach(f);
				added = true;
			} else if (t.equals(tag)) {
				ft.replace(R.id.realtabcontent, fragment, tag);
				added = true;
			} else {
				ft.detach(f);
			}
		}

		// No known tag matched, so this is the first display: the fragment is added and its tag
		// remembered for later switches.
		if (fragment != null && !added) {
			ft.add(R.id.realtabcontent, fragment, tag);
			tabTags.add(tag);
		}

		ft.commit();
	}

	protected void addPlainTab(String tag, String title, boolean isFirstTab) {
		// Fragment.class gives the tab host an empty placeholder; visible content comes from
		// showFragment instead.
		addTab(tag, title, isFirstTab, Fragment.class, null);
	}

	protected void addTab(String tag, String title, boolean isFirstTab, Class<?> fragment, Bundle bundle) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		// Each tab gets its own indicator view from subtab_indicator, whose android.R.id.title
		// child shows the label.
		View tabIndicator = getActivity().getLayoutInflater().inflate(R.layout.subtab_indicator, null);
		TextView titleTextView = ((TextView) tabIndicator.findViewById(android.R.id.title));
		titleTextView.setText(title);
		tabSpec.setIndicator(tabIndicator);

		// Hide first divider
		if (isFirstTab) {
			tabIndicator.findViewById(R.id.subtab_divider).setVisibility(View.GONE);
		}

		tabHost.addTab(tabSpec, fragment, bundle);
	}

	/***************************************************************************
	 * Protected Methods
	 ***************************************************************************/

	@Override
	public int getBackgroundResourceId() {
		return R.color.subtab_background_unselected;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.fragment_subtabs;
	}

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	@Override
	public void initializeContent() {
		initializing = true;
		// The cast requires the handler passed to the constructor to be a SubtabsHandler.
		List<NavigationItem> navItems = ((SubtabsHandler) handler).tabs;
		int max = 4; // Max allowed tabs

		int numItems = navItems.size();
		// With no items the existing tabs, the blank tab after onCreateView, are kept and only
		// showContent runs.
		if (numItems > 0) {
			tabHost.clearAllTabs();

			// Add tabs
			boolean isFirstTab = true;
			// Tags are item indices as strings; e.g. six items give tabs "0" to "3" and the last
			// two items get no tab.
			for (int i = 0; i < numItems && i < max; i++) {
				NavigationItem navItem = navItems.get(i);
				Log.d("SubtabsFragment", "Adding tab: " + navItem.getName() + " at index " + i);
				addPlainTab(Integer.toString(i), navItem.getName(), isFirstTab);
				isFirstTab = false;
			}

			// Set selected tab
			tabHost.setCurrentTab(currentTab);
		}
		showContent();

		initializing = false;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initializing = true;

		// Inflate and Set the View
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setBackgroundResource(getBackgroundResourceId());

		// Setup the TabHost
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// The layout must contain android.R.id.tabhost, android.R.id.tabs and R.id.realtabcontent;
		// content fragments live in this fragment's child manager.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		resetTabs();

		// Define tab changed listening
		tabHost.setOnTabChangedListener(this);

		// Remove automatic dividers
		TabWidget tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		// Dividers come from each indicator's own subtab_divider view instead, hidden on the first
		// tab in addTab.
		tabWidget.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Drops the view reference; tab methods need a fresh onCreateView before they can run
		// again.
		tabHost = null;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Only a finishing activity clears the tags; other detaches keep them.
		if (getActivity().isFinishing() && tabTags != null)
			tabTags.clear();
		super.onDetach();
	}

	/***************************************************************************
	 * Interfaces
	 ***************************************************************************/

	@Override
	public void onTabChanged(String tabId) {
		List<NavigationItem> navItems = ((SubtabsHandler) handler).tabs;
		// The tab host's index, not tabId, picks the item; tabId is only used to build the content
		// tag.
		int index = tabHost.getCurrentTab();
		// An out-of-range index, e.g. the blank tab while the list is empty, falls through to the
		// ErrorFragment.
		if (index >= 0 && index < navItems.size()) {
			if (!initializing) {
				currentTab = index;
			}

			NavigationItem navItem = navItems.get(index);
			NavigationHandler handler = navItem.getNavigationHandler();
			if (handler != null) {
				// e.g. tab "2" shows its content under "2CONTENT", keeping content tags apart from
				// tab tags.
				String tag = tabId + "CONTENT";
				Fragment newFragment = handler.getFragment();
				showFragment(newFragment, tag);
				// Loading starts after the fragment is queued for display, on every selection of
				// the tab.
				handler.loadData();
				return;
			}
		}

		// Reached when the index is out of range or the item has no handler.
		showFragment(null, tabId);
	}

}
