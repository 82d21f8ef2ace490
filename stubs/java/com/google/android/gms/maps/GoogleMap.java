// Stands in for Google Maps' com.google.android.gms.maps.GoogleMap (the real one draws through the Google Play
// services app): camera, padding, markers and click listeners, drawn by its MapView.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Process;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener
	{
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Rect padding = new Rect();
	private final Paint defaultPin = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CameraPosition camera;
	private final int mapType;
	private boolean myLocationEnabled = false;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	GoogleMap(MapView view, CameraPosition camera, int mapType)
	{
		this.view = view;
		this.camera = camera;
		this.mapType = mapType;
		defaultPin.setColor(Color.RED);
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public int getMapType()
	{
		return mapType;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		Context context = view.getContext();
		if (enabled && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
				&& context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		// Only the flag is stored and no location dot is drawn, unlike Google Maps, which shows
		// the device's location once this is on.
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options, view);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void clear()
	{
		markers.clear();
		view.invalidate();
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
		padding.set(left, top, right, bottom);
		view.invalidate();
	}

	public Projection getProjection()
	{
		return new Projection(camera, view.getWidth(), view.getHeight(), padding, view.getResources().getDisplayMetrics().density);
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public void moveCamera(CameraUpdate update)
	{
		CameraPosition next = update.apply(getProjection());
		camera = CameraPosition.fromLatLngZoom(next.target, Math.max(0.0f, Math.min(21.0f, next.zoom)));
		view.invalidate();
	}

	/** The plain renderer shows the end of the animation at once. */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	void draw(Canvas canvas)
	{
		Projection projection = getProjection();
		for (Marker marker : markers)
		{
			RectF bounds = bounds(marker, projection);
			Bitmap icon = (marker.getIcon() != null) ? marker.getIcon().getBitmap() : null;
			if (icon != null)
				canvas.drawBitmap(icon, bounds.left, bounds.top, null);
			else
				canvas.drawOval(bounds, defaultPin);
		}
	}

	/** A tap on a marker (topmost first) goes to the marker listener, whose false lets the camera centre on it. */
	void click(float x, float y)
	{
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--)
		{
			Marker marker = markers.get(i);
			if (bounds(marker, projection).contains(x, y))
			{
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
					moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(marker.getPosition(), camera.zoom)));
				return;
			}
		}
		if (mapClickListener != null)
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
	}

	/** The icon's bottom centre sits on the marker's position; without an icon a 20dp dot is drawn. */
	private RectF bounds(Marker marker, Projection projection)
	{
		Point point = projection.toScreenLocation(marker.getPosition());
		Bitmap icon = (marker.getIcon() != null) ? marker.getIcon().getBitmap() : null;
		float size = 20 * view.getResources().getDisplayMetrics().density;
		float width = (icon != null) ? icon.getWidth() : size;
		float height = (icon != null) ? icon.getHeight() : size;
		return new RectF(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
	}
}
