// Stands in for Google Maps' com.google.android.gms.maps.MapsInitializer (the real one binds to the Google Play
// services app; this plain renderer needs nothing loaded).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer
{
	public static void initialize(Context context)
	{
		if (context == null)
			throw new NullPointerException("context");
	}
}
