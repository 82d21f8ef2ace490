// Stands in for Google Maps' com.google.android.gms.maps.UiSettings. The plain renderer draws no buttons; the
// gesture flag decides whether a drag pans the map.
package com.google.android.gms.maps;

public final class UiSettings
{
	boolean myLocationButtonEnabled = true;
	boolean zoomControlsEnabled = true;
	boolean gesturesEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		zoomControlsEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled)
	{
		gesturesEnabled = enabled;
	}
}
