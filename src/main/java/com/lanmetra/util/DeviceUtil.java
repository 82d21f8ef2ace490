/*
 * Answers screen questions from the default display's real metrics, read through the app context
 * on each call: pixel and dp sizes, density, tablet class, allowed orientation and auto-rotate.
 * isTablet needs both a large-or-bigger configuration screen layout and a smallest side of at
 * least 600dp. isOrientationAllowed uses that result to choose which bit of an orientation mask
 * applies. Only the smallest screen side is cached.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.TheChurchApp;

public class DeviceUtil
{
	//Cached smallest screen dimension in pixels
	private static int cachedMinDimension = 0;

	public static int getStatusBarHeight(View view)
	{
		int result = 0;

		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);
		// The top of the window's visible frame, which is where content starts below the status
		// bar.
		result = rect.top;

		return result;
	}

	public static int getTopInset(View view) { return getStatusBarHeight(view); }

	public static boolean isHighDensity()
	{
		return getRealMetrics().density > 1;
	}

	//orientation is a bit mask: bit 2 is checked on phones, bit 1 on tablets
	public static boolean isOrientationAllowed(int orientation)
	{
		boolean result = false;

		int orientationType = 2;
		boolean isTablet = isTablet();
		if (isTablet)
			orientationType = 1;

		// Example: a mask of 3 is allowed on both device classes, 2 on phones only, 1 on tablets
		// only, and 0 nowhere.
		if ((orientationType == 2) && ((orientation & 2) == 2))
			result = true;
		else if ((orientationType == 1) && ((orientation & 1) == 1))
			result = true;

		return result;
	}

	// The orientation bit this device class needs in isOrientationAllowed: 1 on tablets, 2 on phones.
	public static int getXLargeOrientationPolicy() { return isTablet() ? 1 : 2; }

	//True if the activity retained an instance across a configuration change.
	public static boolean hasRetainedInstance(Context context) {
		boolean result = false;
		// Contexts that are not an AppCompatActivity always give false.
		if (context instanceof AppCompatActivity) {
			AppCompatActivity activity = (AppCompatActivity) context;
			// Non-null only when the activity handed back an object from
			// onRetainCustomNonConfigurationInstance before it was recreated.
			Object lastInstance = activity.getLastCustomNonConfigurationInstance();
			if (lastInstance != null) {
				result = true;
			}
		}
		return result;
	}

	public static int getSmallestScreenWidth()
	{
		// 0 means not yet computed. The minimum of width and height doesn't change on rotation, so
		// one reading serves both orientations.
		if (cachedMinDimension == 0)
		{
			DisplayMetrics metrics = getRealMetrics();
			cachedMinDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
		}
		return cachedMinDimension;
	}

	public static int getDefaultImageSize() { return getSmallestScreenWidth(); }

	public static DisplayMetrics getDisplayMetrics() { return getRealMetrics(); }

	public static DisplayMetrics getRealMetrics()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Context context = TheChurchApp.getContext();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// API 17 and up report the full display, system bars included. Older versions build a size
		// from the current size range, taking the larger side of the smallest range for the width
		// in portrait and for the height in landscape.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			windowManager.getDefaultDisplay().getRealMetrics(metrics);
		}
		else
		{
			Point smallSize = new Point();
			Point largeSize = new Point();
			display.getMetrics(metrics);
			display.getCurrentSizeRange(smallSize, largeSize);

			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				metrics.widthPixels  = Math.max(smallSize.x, smallSize.y);
				metrics.heightPixels = Math.max(largeSize.x, largeSize.y);
			}
			else
			{
				metrics.widthPixels  = Math.max(largeSize.x, largeSize.y);
				metrics.heightPixels = Math.max(smallSize.x, smallSize.y);
			}
		}
		Log.d("Device", "API level: " + Build.VERSION.SDK_INT + " size: " + metrics.widthPixels + "x" + metrics.heightPixels + " @" + metrics.density);
		return metrics;
	}

	public static boolean isAutoRotateEnabled()
	{
		// A missing setting reads as 0, which means disabled.
		return Settings.System.getInt(TheChurchApp.getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	public static boolean isLargeScreen() { return isTablet(); }

	public static boolean isTablet() {
		boolean result = ((TheChurchApp.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (result) {
			DisplayMetrics metrics = getRealMetrics();
			// Example: 1200×1920 at density 2 gives 600dp and counts as a tablet; at density 2.25
			// it gives about 533dp and doesn't.
			float smallestDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
			result &= (smallestDp >= 600);
		}
		return result;
	}

	private static Point getDisplaySizeDp()
	{
		DisplayMetrics metrics = getRealMetrics();
		float scaleFactor = metrics.density;
		float widthDp = metrics.widthPixels / scaleFactor;
		float heightDp = metrics.heightPixels / scaleFactor;
		Log.d("Device:displaySize()", "scaleFactor=" + scaleFactor + " widthDp=" + widthDp + " heightDp=" + heightDp);
		// Casting truncates fractional dp values.
		Point size = new Point((int)widthDp, (int)heightDp);
		return size;
	}

	public static boolean isSw720dp()
	{
		Point size = getDisplaySizeDp();
		int smallestDimension = Math.min(size.x, size.y);
		// Example: 1600×2560 at density 2 gives 800dp, so the result is true.
		return (smallestDimension >= 720);
	}
}
