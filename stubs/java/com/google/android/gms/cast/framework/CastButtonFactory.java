// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastButtonFactory (not served):
// sets up the cast (media route) menu item, shown only while cast devices are available.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory
{
	public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId)
	{
		MenuItem item = menu.findItem(menuResourceId);
		if (item != null)
		{
			item.setVisible(CastContext.getSharedInstance(context).castState != 1);
		}
		return item;
	}
}
