// Stands in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	public static CameraUpdate newCameraPosition(final CameraPosition position)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(Projection current)
			{
				return position;
			}
		};
	}

	/** Moves the camera by the given pixels: positive x to the right, positive y down. */
	public static CameraUpdate scrollBy(final float xPixel, final float yPixel)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(Projection current)
			{
				return current.scrolledBy(xPixel, yPixel);
			}
		};
	}

	/** Fits the bounds inside the map, less the map padding and padding pixels on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(Projection current)
			{
				return current.fit(bounds, padding);
			}
		};
	}
}
