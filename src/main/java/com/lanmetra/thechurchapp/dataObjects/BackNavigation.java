/*
 * Holds a Gson-deserialized navigation back stack and returns the handler of its last item, or
 * null when the list is missing, empty, or ends in null.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

public class BackNavigation
{
	@Expose
	public List<NavigationItem> items;
	
	public NavigationHandler getLastNavigationHandler () 
	{
		if (items != null && items.size() > 0)
		{
			NavigationItem item = items.get(items.size() - 1);
			if (item != null) 
			{
				return item.getNavigationHandler();
			}
		}
		return null;
	}
}
