/*
 * Decodes bitmaps and applies transforms that each return a new bitmap, meant to run off the main
 * thread. Every operation goes through runSafely, which turns an OutOfMemoryError or an exception
 * into a logged warning and a null result. Callers therefore test for null rather than catch. The
 * source bitmap is only read, and decodeStream asks its source for a stream twice: once for the
 * size, once for the pixels.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap work for images.
 */
public class ImageUtil
{
	/**
	 * Synchronous bitmap operations that are safe to run off the main thread; each gives null
	 * for a null bitmap and when it fails or runs out of memory.
	 */
	public static class AsyncImageUtil
	{
		/**
		 * Deferred bitmap work that runSafely runs inside its guard.
		 */
		public interface BitmapSupplier
		{
			Bitmap get();
		}

		/**
		 * Must open a new stream on every call, because decodeStream asks twice and decode closes
		 * each stream after reading it.
		 */
		public interface BitmapStreamSource
		{
			InputStream getBitmapStream() throws IOException;
		}

		/**
		 * OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both catches
		 * fall through to null.
		 */
		public static Bitmap runSafely(BitmapSupplier supplier)
		{
			try
			{
				return supplier.get();
			}
			catch (OutOfMemoryError e)
			{
				Log.w("ImageUtil", "Out of memory making a bitmap");
			}
			catch (Exception e)
			{
				Log.w("ImageUtil", "Error making a bitmap: " + e);
			}
			return null;
		}

		/**
		 * Decodes the stream subsampled by the largest power of two that keeps the width at least
		 * targetWidth (no subsampling for targetWidth <= 0).
		 */
		public static Bitmap decodeStream(final BitmapStreamSource source, final int targetWidth)
		{
			return runSafely(new BitmapSupplier()
			{
				@Override
				public Bitmap get()
				{
					try
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						if (targetWidth > 0)
						{
							// The first pass reads only the header into outWidth and outHeight and
							// allocates no pixels.
							options.inJustDecodeBounds = true;
							decode(source, options);
							options.inJustDecodeBounds = false;
							options.inSampleSize = 1;
							// Doubles the sample size while half the current width still reaches
							// the target. For a 4000-wide image and a target of 900, it goes 1, 2
							// (2000), 4 (1000), then stops because 4000/8 = 500 is below 900. An
							// unreadable header leaves the width non-positive, so the size stays
							// 1.
							while (options.outWidth / (options.inSampleSize * 2) >= targetWidth)
								options.inSampleSize *= 2;
						}
						return decode(source, options);
					}
					catch (IOException e)
					{
						// Failures to open or read the stream are logged here as read errors and
						// never reach runSafely's own catch.
						Log.w("ImageUtil", "Error reading a bitmap: " + e);
						return null;
					}
				}
			});
		}

		/**
		 * Scales the bitmap to targetSize wide, keeping its aspect ratio.
		 */
		public static Bitmap scaleAsync(final int targetSize, final Bitmap bitmap)
		{
			// Returns the same instance, not a copy, when the width already matches.
			if (bitmap == null || bitmap.getWidth() == targetSize)
				return bitmap;
			return runSafely(new BitmapSupplier()
			{
				@Override
				public Bitmap get()
				{
					// The height keeps the aspect ratio, is rounded and is never below 1: a
					// 400x300 bitmap scaled to 100 wide gives 300*100/400 = 75.
					int height = Math.max(1, Math.round((float) bitmap.getHeight() * targetSize / bitmap.getWidth()));
					return Bitmap.createScaledBitmap(bitmap, targetSize, height, true);
				}
			});
		}

		/**
		 * Paints the bitmap's shape in one color at width x height.
		 */
		public static Bitmap colorizeAsync(final Bitmap bitmap, final int width, final int height, final int color)
		{
			if (bitmap == null)
				return null;
			return runSafely(new BitmapSupplier()
			{
				@Override
				public Bitmap get()
				{
					// A width or height of zero or less falls back to the bitmap's own size on
					// that side.
					Bitmap result = Bitmap.createBitmap(width > 0 ? width : bitmap.getWidth(), height > 0 ? height : bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					// SRC_IN keeps the source's alpha but replaces its color, so transparent areas
					// stay clear and opaque ones take the given color.
					paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
					// A null source rectangle stretches the whole bitmap into the result's bounds.
					new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
					return result;
				}
			});
		}

		/**
		 * Blurs by shrinking to an eighth and smoothly scaling back.
		 */
		public static Bitmap blurAsync(final Bitmap bitmap)
		{
			if (bitmap == null)
				return null;
			return runSafely(new BitmapSupplier()
			{
				@Override
				public Bitmap get()
				{
					// Dividing by 8 with a floor of 1 keeps very small bitmaps valid. Filtering on
					// the way back up smears the averaged pixels, which is what produces the blur.
					Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 8), Math.max(1, bitmap.getHeight() / 8), true);
					return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
				}
			});
		}

		public static Bitmap copyAsync(final Bitmap bitmap)
		{
			if (bitmap == null)
				return null;
			return runSafely(new BitmapSupplier()
			{
				@Override
				public Bitmap get()
				{
					// A bitmap with an unknown config is copied as ARGB_8888, and the copy is
					// immutable.
					return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
				}
			});
		}

		/**
		 * Rounds the corners so that they measure radius once the bitmap fills a width x height
		 * view; before layout (size 0) the radius applies to the bitmap itself.
		 */
		public static Bitmap roundCornersAsync(final Bitmap bitmap, final int width, final int height, final double radius)
		{
			if (bitmap == null)
				return null;
			return runSafely(new BitmapSupplier()
			{
				@Override
				public Bitmap get()
				{
					float r = (float) radius;
					// The radius is given in view pixels and scaled by the smaller bitmap-to-view
					// ratio. For example, a radius of 20 on a 400x400 bitmap shown at 200x200
					// becomes 20 * 2 = 40.
					if (width > 0 && height > 0)
						r *= Math.min((float) bitmap.getWidth() / width, (float) bitmap.getHeight() / height);
					Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(result);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// The opaque rounded rectangle is drawn first as a mask; SRC_IN then keeps the
					// bitmap's pixels only inside it.
					canvas.drawRoundRect(new RectF(0, 0, result.getWidth(), result.getHeight()), r, r, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, 0, 0, paint);
					return result;
				}
			});
		}

		/**
		 * Closes the stream even when decoding throws; a null stream is not closed.
		 */
		private static Bitmap decode(BitmapStreamSource source, BitmapFactory.Options options) throws IOException
		{
			InputStream stream = source.getBitmapStream();
			try
			{
				return BitmapFactory.decodeStream(stream, null, options);
			}
			finally
			{
				if (stream != null)
					stream.close();
			}
		}
	}
}
