// Stands in for Google Maps' com.google.android.gms.maps.GoogleMapOptions: the starting camera and map type.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMapOptions
{
	CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), 0.0f);
	int mapType = GoogleMap.MAP_TYPE_NORMAL;

	public GoogleMapOptions camera(CameraPosition camera)
	{
		this.camera = camera;
		return this;
	}

	public GoogleMapOptions mapType(int mapType)
	{
		this.mapType = mapType;
		return this;
	}
}
