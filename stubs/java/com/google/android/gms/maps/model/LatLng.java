// Stands in for Google Maps' com.google.android.gms.maps.model.LatLng (not drawable here): a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		// As the real one: latitude clamped to [-90, 90], longitude wrapped into [-180, 180).
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		this.longitude = (longitude >= -180.0 && longitude < 180.0) ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
	}
}
