// Stands in for Google Maps' com.google.android.gms.maps.MapView (the real one draws through the Google Play services
// app, which no machine here has): a plain renderer that paints a flat background and each marker's bitmap at its
// projected point, pans on drag when gestures are on, and hands taps to the map's marker and map click listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout
{
	private final GoogleMapOptions options;
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
	private GoogleMap map = null;
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;

	public MapView(Context context, GoogleMapOptions options)
	{
		super(context);
		this.options = (options != null) ? options : new GoogleMapOptions();
		setWillNotDraw(false);
	}

	/** The map exists from onCreate on; callbacks arrive on the main looper, as the real one's do. */
	public void getMapAsync(OnMapReadyCallback callback)
	{
		// There is no main-thread check, unlike Google Maps, which throws IllegalStateException
		// when getMapAsync is called off the main thread.
		pending.add(callback);
		deliver();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if (map == null)
			map = new GoogleMap(this, options.camera, options.mapType);
		deliver();
	}

	public void onResume()
	{
		invalidate();
	}

	public void onPause()
	{
		dragging = false;
	}

	public void onDestroy()
	{
		map = null;
		pending.clear();
		invalidate();
	}

	private void deliver()
	{
		if (map == null || pending.isEmpty())
			return;
		final List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(pending);
		pending.clear();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (OnMapReadyCallback callback : ready)
					if (map != null)
						callback.onMapReady(map);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor((options.mapType == GoogleMap.MAP_TYPE_HYBRID) ? 0xff4d5b47 : 0xffe9e5dc);
		if (map != null)
			map.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only a one-finger drag pans; pinch and double-tap zoom are absent, unlike Google Maps.
		if (map == null)
			return super.onTouchEvent(event);
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				dragging |= Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (dragging && map.getUiSettings().gesturesEnabled)
					map.moveCamera(CameraUpdateFactory.scrollBy(lastX - x, lastY - y));
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging)
					map.click(x, y);
				break;
		}
		return true;
	}
}
