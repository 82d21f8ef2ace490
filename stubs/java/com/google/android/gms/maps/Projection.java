// Stands in for Google Maps' com.google.android.gms.maps.Projection: Web Mercator between LatLng and view pixels for
// one camera (tiles 256dp wide at zoom 0; the camera target sits in the middle of the view less its padding).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection
{
	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final Rect padding;
	private final float density;

	Projection(CameraPosition camera, int width, int height, Rect padding, float density)
	{
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.padding = new Rect(padding);
		this.density = density;
	}

	public Point toScreenLocation(LatLng location)
	{
		double scale = scale(camera.zoom);
		return new Point((int) Math.round(centerX() + (worldX(location.longitude) - worldX(camera.target.longitude)) * scale),
				(int) Math.round(centerY() + (worldY(location.latitude) - worldY(camera.target.latitude)) * scale));
	}

	public LatLng fromScreenLocation(Point point)
	{
		return at(point.x - centerX(), point.y - centerY());
	}

	CameraPosition scrolledBy(float dx, float dy)
	{
		return CameraPosition.fromLatLngZoom(at(dx, dy), camera.zoom);
	}

	CameraPosition fit(LatLngBounds bounds, int pad)
	{
		if (width <= 0 || height <= 0)
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
		double x0 = worldX(bounds.southwest.longitude), x1 = worldX(bounds.northeast.longitude);
		double y0 = worldY(bounds.southwest.latitude), y1 = worldY(bounds.northeast.latitude);
		double w = Math.max(1, width - padding.left - padding.right - 2 * pad);
		double h = Math.max(1, height - padding.top - padding.bottom - 2 * pad);
		// Bounds whose northeast longitude is west of the southwest one give a span of zero or
		// less, which is floored to 1e-9 and so yields a huge zoom; real Google Maps reads such
		// bounds as crossing the 180° meridian.
		double fit = Math.min(w / Math.max(x1 - x0, 1e-9), h / Math.max(y0 - y1, 1e-9));
		// The zoom is never clamped here, so it can drop below zero, whereas the real map keeps
		// the camera between its minimum and maximum zoom levels.
		float zoom = (float) (Math.log(fit / scale(0)) / Math.log(2));
		return CameraPosition.fromLatLngZoom(new LatLng(latitude((y0 + y1) / 2), (x0 + x1) / 2 * 360.0 - 180.0), zoom);
	}

	private LatLng at(double dx, double dy)
	{
		double scale = scale(camera.zoom);
		double x = worldX(camera.target.longitude) + dx / scale;
		return new LatLng(latitude(worldY(camera.target.latitude) + dy / scale), x * 360.0 - 180.0);
	}

	private double scale(float zoom)
	{
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	private double centerX()
	{
		return padding.left + (width - padding.left - padding.right) / 2.0;
	}

	private double centerY()
	{
		return padding.top + (height - padding.top - padding.bottom) / 2.0;
	}

	private static double worldX(double longitude)
	{
		return (longitude + 180.0) / 360.0;
	}

	private static double worldY(double latitude)
	{
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double latitude(double worldY)
	{
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}
}
