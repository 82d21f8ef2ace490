// Stand-in for the Amazon Maps API's com.amazon.geo.maps.MapActivity (not served): the Activity base class of
// screens hosting an Amazon map view.
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
	protected abstract boolean isRouteDisplayed();
}
