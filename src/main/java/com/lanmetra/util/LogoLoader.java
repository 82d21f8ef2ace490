/*
 * Sets up the loading placeholder that is found by id inside a given root view. The three shorter
 * setup methods fill in the default color, the default scale and container sizing, and all end in
 * setupLogoLoaderFull. setLoaderVisibility and setLoaderSize later act on the same container,
 * looked up by the same id.
 */
package com.lanmetra.util;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.life360church.R;

/**
 * The placeholder shown where an image is still loading: the logo (ImageView
 * R.id.logo_loader_logo, tinted) centred in R.id.logo_loader_container, both found inside a root
 * view. A root without them is left alone.
 */
public class LogoLoader
{
	/**
	 * The logo's side as a share of the container's shorter side.
	 */
	private static final float DEFAULT_SCALE = 0.7f;

	public static View setupLogoLoader(View root, int width, int height)
	{
		return setupLogoLoaderWithColor(root, width, height, R.color.logo_loader_foreground);
	}

	public static View setupLogoLoaderWithColor(View root, int width, int height, int colorRes)
	{
		return setupLogoLoaderWithScale(root, width, height, colorRes, DEFAULT_SCALE);
	}

	public static View setupLogoLoaderWithScale(View root, int width, int height, int colorRes, float scale)
	{
		return setupLogoLoaderFull(root, width, height, colorRes, scale, true);
	}

	/**
	 * Sizes the logo to scale of the smaller side of width x height (and the container to
	 * width x height if setContainerSize) and tints it; returns the container, or null.
	 */
	public static View setupLogoLoaderFull(View root, int width, int height, int colorRes, float scale, boolean setContainerSize)
	{
		// A null root or a layout without the container gives null, so callers must check the
		// result.
		View container = root != null ? root.findViewById(R.id.logo_loader_container) : null;
		if (container == null)
			return null;
		if (setContainerSize)
			ViewUtil.setViewSize(container, width, height);
		ImageView logo = (ImageView) container.findViewById(R.id.logo_loader_logo);
		if (logo != null)
		{
			// The logo is a square sized from the shorter side: 300x200 at 0.7 gives 140, and the
			// cast drops any fraction.
			int size = (int) (Math.min(width, height) * scale);
			ViewUtil.setViewSize(logo, size, size);
			// SRC_IN paints every opaque logo pixel in the resolved color resource and keeps the
			// logo's shape.
			logo.setColorFilter(ContextCompat.getColor(root.getContext(), colorRes), PorterDuff.Mode.SRC_IN);
		}
		return container;
	}

	public static void setLoaderVisibility(View root, int visibility)
	{
		View container = root != null ? root.findViewById(R.id.logo_loader_container) : null;
		if (container != null)
			container.setVisibility(visibility);
	}

	public static void setLoaderSize(View root, int width, int height)
	{
		View container = root != null ? root.findViewById(R.id.logo_loader_container) : null;
		if (container != null)
			ViewUtil.setViewSize(container, width, height);
	}
}
