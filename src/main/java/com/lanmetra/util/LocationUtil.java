/*
 * Keeps the device's latest position in one shared instance and answers distance questions from
 * it. getLocation picks the newest last-known fix among the enabled providers. For callers that
 * pass a callback, it also registers this object for updates until the next fix arrives.
 * onLocationChanged then stores that fix, stops the updates and tells every waiting callback once.
 * The static helpers read the stored fix, so distanceFrom gives -1 until some getLocation call has
 * found one.
 */
package com.lanmetra.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's position for distances and directions, and which map provider the device can show.
 */
public class LocationUtil implements LocationListener
{
	public enum MapProvider
	{
		GOOGLE, AMAZON, NONE
	}

	public interface LocationCallback
	{
		void onLocationFound(android.location.Location location);
	}

	private static LocationUtil instance = null;

	/**
	 * The newest fix seen so far, kept across calls and read by distanceFrom through getInstance.
	 */
	private android.location.Location lastLocation = null;
	/**
	 * Callbacks waiting for the next fix. An empty list means no updates are requested, which lets
	 * getLocation register with the providers only once.
	 */
	private final List<LocationCallback> callbacks = new ArrayList<LocationCallback>();

	public static synchronized LocationUtil getInstance()
	{
		if (instance == null)
			instance = new LocationUtil();
		return instance;
	}

	/**
	 * GOOGLE when the Google Play services app (through which Google maps draw) is on the device; AMAZON on an Amazon
	 * device whose Amazon maps library loads; NONE otherwise.
	 */
	public static MapProvider getMapProvider()
	{
		try
		{
			// A package that is installed but disabled counts as absent, and a missing package
			// ends up in the catch below.
			if (TheChurchApp.getAppContext().getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled)
				return MapProvider.GOOGLE;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// no Google Play services
		}
		try
		{
			// The map class is only looked up on devices with this manufacturer string; loading it
			// proves the library is present.
			if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER))
			{
				Class.forName("com.amazon.geo.maps.MapActivity");
				return MapProvider.AMAZON;
			}
		}
		catch (ClassNotFoundException e)
		{
			// no Amazon maps library
		}
		return MapProvider.NONE;
	}

	/**
	 * Returns the latest known fix (null if none). A callback is told of the next fix; the location permission is
	 * asked for when missing.
	 */
	public android.location.Location getLocation(LocationCallback callback)
	{
		// Without the permission, the stored fix is returned and the callback is neither kept nor
		// called.
		if (!TheChurchApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION))
			return lastLocation;

		LocationManager manager = (LocationManager) TheChurchApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true))
		{
			android.location.Location known = manager.getLastKnownLocation(provider);
			// Keeps the fix with the latest timestamp, so an older cached fix never replaces a
			// newer one.
			if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime()))
				lastLocation = known;
		}

		if (callback != null)
		{
			// Updates are requested only for the first waiting callback; later callers join the
			// list and are told by the same fix.
			if (callbacks.isEmpty())
			{
				for (String provider : manager.getProviders(true))
					manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			}
			callbacks.add(callback);
		}
		return lastLocation;
	}

	/** Metres from the device's last fix to the location; -1 when either position is unknown. */
	public static float distanceFrom(Location location)
	{
		android.location.Location here = getInstance().lastLocation;
		// -1 stands for unknown because a real distance is never negative.
		if (here == null || location == null || !location.hasPosition())
			return -1;
		float[] result = new float[1];
		android.location.Location.distanceBetween(here.getLatitude(), here.getLongitude(), location.getLatitude(), location.getLongitude(), result);
		return result[0];
	}

	/** Metres as miles where miles are used (US, UK), otherwise as kilometres, e.g. "2.4 mi". */
	public static String formatDistance(float meters)
	{
		String country = Locale.getDefault().getCountry();
		if ("US".equals(country) || "GB".equals(country))
			return String.format(Locale.getDefault(), "%.1f mi", meters / 1609.344f);
		return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
	}

	@Override
	public void onLocationChanged(android.location.Location location)
	{
		// The incoming fix is stored even if it is older than lastLocation, and updates stop at
		// once, so each callback hears exactly one fix.
		lastLocation = location;
		((LocationManager) TheChurchApp.getAppContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		// The list is copied and cleared before the calls, so a callback that calls getLocation
		// again finds it empty and requests updates afresh.
		List<LocationCallback> waiting = new ArrayList<LocationCallback>(callbacks);
		callbacks.clear();
		for (LocationCallback callback : waiting)
			callback.onLocationFound(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
