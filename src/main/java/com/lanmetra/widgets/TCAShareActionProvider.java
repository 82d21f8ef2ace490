package com.lanmetra.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.lanmetra.thechurchapp.ClipboardActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

/**
 * Extends {@link ShareActionProvider} to customize menu items<br/>
 * <br/>
 */
public class TCAShareActionProvider extends ShareActionProvider {

	//--- Constants ---//

	// Layout
	private static final int LAYOUT = R.menu.tca_share_action_provider;

	// Menu item ids
	private static final int ID_MENU_ITEM_SHARE = R.id.menuitem_share;

	// Positioning
	private static final int MENU_ITEM_INJECT_POSITION  = 3;


	//--- Members ---//

	private Context context = null;
	private SharingData sharingData = null;
	private OnPreparedSubMenuListener onPreparedSubMenuListener = null;
	private static String ACTION_NAME_COPY_LINK = "Copy Link";
	private static String ACTION_NAME_OPEN_IN_BROWSER = "Open in browser";


	//--- Constructors ---//

	public TCAShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}


	//--- Private Methods ---//

	/**
	 * Inject new actions into the menu.
	 */
	private void injectActionsIntoMenu(Menu menu, int indexBase) {
		// Copy Link
		menu.add(Menu.NONE, Menu.NONE, indexBase, ACTION_NAME_COPY_LINK)
				.setIcon(R.drawable.icon_shareaction_copylink)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent clipboardIntent = new Intent(context, ClipboardActivity.class);
						// Each click copies the current default URL from sharingData as it is at
						// click time.
						clipboardIntent.putExtra("textToCopy", sharingData.getDefaultUrl());
						context.startActivity(clipboardIntent);

						return true;
					}
				});
	}

	/**
	 * Inject new actions into the "See All" sub menu.
	 */
	private void injectActionsIntoSeeAllMenu(Menu subMenu, int indexBase) {
		injectActionsIntoMenu(subMenu, indexBase);

		// Open in browser
		subMenu.add(Menu.NONE, Menu.NONE, subMenu.size() - 1, ACTION_NAME_OPEN_IN_BROWSER)
				.setIcon(R.drawable.icon_shareaction_openinbrowser)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						NavigationHandler.navigate("externalBrowser", sharingData.getDefaultUrl(), context);

						return true;
					}
				});
	}


	//--- Static Methods ---//

	/**
	 * Setup a given TCAShareActionProvider instance.
	 */
	public static void setup(Context context, Menu menu, SharingData sharingData, OnPreparedSubMenuListener onPreparedSubMenuListener)
	{
		// Inflating the menu needs an AppCompatActivity, so any other context, a missing menu, or
		// empty sharing data leaves the menu unchanged.
		if (menu != null && sharingData != null && sharingData.hasContent() && context instanceof AppCompatActivity)
		{
			// Find menu item of our created ShareActionProvider
			MenuItem menuItem = menu.findItem(ID_MENU_ITEM_SHARE);
			// The share item is inflated only when it is not already present, so calling this
			// repeatedly does not create duplicate items.
			if (menuItem == null)
			{
				AppCompatActivity activity = (AppCompatActivity) context;
				activity.getMenuInflater().inflate(LAYOUT, menu);
				menuItem = menu.findItem(ID_MENU_ITEM_SHARE);
			}


			setupMenuItem( context, menuItem, sharingData, onPreparedSubMenuListener );
		}
	}

	/**
	 * Setup a given TCAShareActionProvider instance for a given menu item.
	 */
	public static void setupMenuItem(Context context, MenuItem menuItem, SharingData sharingData, OnPreparedSubMenuListener onPreparedSubMenuListener)
	{
		// Setup TCAShareActionProvider instance
		TCAShareActionProvider ssp = (TCAShareActionProvider) MenuItemCompat.getActionProvider(menuItem);

		ssp.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		ssp.setShareIntent(sharingData.createShareIntent());
		ssp.setSharingData(sharingData);
		ssp.setContext(context);
		ssp.setOnPreparedSubMenuListener(onPreparedSubMenuListener);



		// The action view is cleared first and the provider is then set again, so the item uses
		// the submenu instead of a custom view.
		MenuItemCompat.setActionView(menuItem, null);
		MenuItemCompat.setActionProvider(menuItem, ssp);
	}


	//--- Overridden Methods ---//

	/**
	 * Always return true.
	 */
	@Override
	public boolean hasSubMenu() {
		// A submenu is always reported so that onPrepareSubMenu runs and the extra actions can be
		// added.
		return true;
	}

	@Override
	public View onCreateActionView() {
		// Don't return an action view.
		return null;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {

		if (onPreparedSubMenuListener != null) {
			onPreparedSubMenuListener.onPrepared();
		}

		// Request the default action provider subMenu creation
		super.onPrepareSubMenu(subMenu);


		SubMenu originalSeeAllMenu = null;

		// The 'See All' item may be at any position, so we loop to find it
		for( int i = 0; i < subMenu.size(); i++ )
		{
			MenuItem subMenuItem = subMenu.getItem( i );
			if( subMenuItem.hasSubMenu() )
			{
				subMenuItem.setTitle("See All");
				originalSeeAllMenu = subMenuItem.getSubMenu();
			}
		}


		// If we have a url, then give options to copy, open in browser, etc.
		if( StringUtils.isNotEmpty( sharingData.getDefaultUrl() ) )
		{
			// The injected items are placed just before the last existing entry; when the menu is
			// empty they go at 0.
			int indexBase = subMenu.size() > 0 ? subMenu.size() - 1 : 0;

			if( originalSeeAllMenu != null )
			{
				// If there is a 'See All' submenu, the order moves one further back so the new
				// items come before it.
				indexBase--;
				injectActionsIntoSeeAllMenu( originalSeeAllMenu, indexBase );
			}

			injectActionsIntoMenu( subMenu, indexBase );
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setOnPreparedSubMenuListener(OnPreparedSubMenuListener onPreparedSubMenuListener) {
		this.onPreparedSubMenuListener = onPreparedSubMenuListener;
	}

	public void setSharingData(SharingData sharingData) {
		this.sharingData = sharingData;
	}


	//--- Interfaces ---//

	public interface OnPreparedSubMenuListener {
		void onPrepared();
	}
}
