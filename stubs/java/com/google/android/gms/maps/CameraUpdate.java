// Stands in for Google Maps' com.google.android.gms.maps.CameraUpdate: turns the current view into a new camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate
{
	abstract CameraPosition apply(Projection current);
}
