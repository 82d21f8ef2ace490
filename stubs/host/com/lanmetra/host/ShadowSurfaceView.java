/*
 * Host stand-in: the device's SurfaceView surface. Robolectric's shadow hands out a holder whose surface frame is null;
 * on a phone the holder's frame is the surface's size: the size the app fixed, else the view's. This shadow's holder
 * gives that frame (Device fires its callbacks). Named in robolectric.properties.
 */
package com.lanmetra.host;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView
{
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder()
	{
		return holder;
	}

	private class Holder extends FakeSurfaceHolder
	{
		private int width;
		private int height;

		/**
		 * Only the frame below sees this size; no layout is requested, unlike Android's holder,
		 * which lays the view out again.
		 */
		@Override
		public void setFixedSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		@Override
		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, width > 0 ? width : realView.getWidth(), height > 0 ? height : realView.getHeight());
		}
	}
}
