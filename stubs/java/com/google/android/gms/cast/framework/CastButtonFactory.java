// Stand-in for the Google Cast framework's com.google.android.gms.cast.framework.CastButtonFactory (not served):
// sets up the cast (media route) menu item, whose action provider (MediaRouteActionProvider) shows the cast button
// while a cast device is available.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory
{
	public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId)
	{
		// The item is only looked up here, and null comes back if it is missing, while the Cast
		// framework also sets the route selector and throws for a missing item.
		return menu.findItem(menuResourceId);
	}
}
