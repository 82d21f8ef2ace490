// Stands in for Google Maps' com.google.android.gms.maps.model.Marker: a pin drawn by the map's view.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker
{
	private final MarkerOptions options;
	private final View mapView;

	public Marker(MarkerOptions options, View mapView)
	{
		this.options = options;
		this.mapView = mapView;
	}

	public LatLng getPosition()
	{
		return options.getPosition();
	}

	public BitmapDescriptor getIcon()
	{
		return options.getIcon();
	}

	public void setIcon(BitmapDescriptor icon)
	{
		// Writes into the options that addMarker got, unlike Google Maps.
		options.icon(icon);
		mapView.invalidate();
	}
}
