// Stands in for Google Maps' com.google.android.gms.maps.model.LatLngBounds: a south-west / north-east box.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		// There is no check that southwest lies south of northeast, unlike Google Maps, which
		// throws IllegalArgumentException.
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
