/*
 * Loads bitmaps into ImageViews or lists from downloaded URLs and from local files, sharing one
 * static in-memory cache. A display call tags the view with its URL, waits for layout if the view
 * has no size yet, and passes a LoadRequest to the singleton, which serves a cache hit at once or
 * enqueues it with Downloader. Downloaded bytes are decoded and scaled on the thread pool, cached
 * if the request asks for it, and given to a BitmapCallback. The callback writes to the view only
 * if the view's tag still matches, so a recycled view keeps its newer image. Local images are
 * decoded, colorized and cached under a key built from name, size and color.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ImageUtil.AsyncImageUtil;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.net.Downloader;
import com.lanmetra.util.net.Downloader.DownloadCallback;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader implements DownloadCallback {
  /**
   * Shared by every caller; keys are download URLs or the composed keys from loadInto, and entries
   * stay until removed, cleared or overwritten.
   */
  private static ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>(100);
  /**
   * The single DownloadCallback handed to Downloader; all download events arrive here and find
   * their request through the context object.
   */
  private static ImageLoader instance = new ImageLoader();

  private ImageLoader() {
  }

  public interface ImageLoadListener {
    public void imageLoadComplete(ImageView view, boolean fromCache);

    public void imageDownloadFailed(ImageView view);
  }

  public interface BitmapCallback {
    public void onLoaded(Bitmap bitmap, boolean fromCache);

    public void onFailed();
  }

  /**
   * The tag check stops a late result from overwriting a view that has since been tagged with
   * another URL, as happens with recycled list rows.
   */
  private static BitmapCallback createViewCallback(final ImageView view, final String url, final ImageLoadListener listener) {
    return new BitmapCallback() {
      @Override
      public void onLoaded(Bitmap bitmap, boolean fromCache) {

        if (view != null && url.equals((String) view.getTag())) {
          view.setImageBitmap(bitmap);
        }
        if (listener != null) {
          listener.imageLoadComplete(view, fromCache);
        }
      }

      @Override
      public void onFailed() {
        if (view != null) {
          view.setImageBitmap(null);
          // Clearing the tag only when it still names this URL lets a later display call for the
          // same URL retry instead of returning early.
          if (isViewTagged(view, url)) {
            view.setTag(null);
          }
        }
        if (listener != null) {
          listener.imageDownloadFailed(view);
        }
      }

    };
  }

  /**
   * Appends each loaded bitmap to the list in completion order and reports a null view to the
   * listener.
   */
  private static BitmapCallback createListCallback(final List<Bitmap> bitmaps, final ImageLoadListener listener) {
    return new BitmapCallback() {
      @Override
      public void onLoaded(Bitmap bitmap, boolean fromCache) {
        if (bitmaps != null) {
          bitmaps.add(bitmap);
        }
        if (listener != null) {
          listener.imageLoadComplete(null, fromCache);
        }
      }

      @Override
      public void onFailed() {
        if (listener != null) {
          listener.imageDownloadFailed(null);
        }
      }

    };
  }

  public static void loadInto(final ImageView view, final int targetDimension, final int colorResource, final String localImage) {
    // For image "star", size 48 and color 7 the key is "bitmap_star_width_48_color_7", so each
    // size and color variant gets its own cache entry.
    final String cacheKey = String.format("bitmap_%s_width_%d_color_%d", localImage, targetDimension, colorResource);
    // A view already tagged with this key is showing or loading this exact variant, so nothing is
    // redone.
    if (view == null || cacheKey == null || isViewTagged(view, cacheKey)) {
      return;
    }
    view.setTag(cacheKey);

    // A cache hit is set synchronously on the calling thread; a miss starts a background decode.
    if (bitmapCache.containsKey(cacheKey)) {
      final Bitmap bitmap = bitmapCache.get(cacheKey);
      if (bitmap != null) {
        view.setImageBitmap(bitmap);
      }
    } else if (localImage != null) {
      decodeLocalBitmap(view, targetDimension, colorResource, localImage, cacheKey);
    }
  }

  /**
   * Reads the file through LocalCache at the target size, tints it with the color resource
   * resolved through the app context, caches it, and shows it if the view is still tagged with the
   * key.
   */
  public static void decodeLocalBitmap(final ImageView view, final int targetDimension, final int colorResource, final String localImage, final String cacheKey) {
    AsyncTask<Object, Long, Bitmap> task = new AsyncTask<Object, Long, Bitmap>() {
      protected Bitmap loadBitmap(Object... params) {
        Bitmap bitmap = null;
        try {
          // Checked again in the background because another task for the same key may have filled
          // the cache meanwhile.
          if (cacheKey != null && bitmapCache.containsKey(cacheKey)) {
            bitmap = bitmapCache.get(cacheKey);
          } else {
            bitmap = LocalCache.getCachedBitmap(localImage, targetDimension);
            try {
              if (bitmap != null) {
                bitmap = AsyncImageUtil.colorizeAsync(bitmap, targetDimension, targetDimension,
                    ContextCompat.getColor(TheChurchApp.getContext(), colorResource));
              }
              if (bitmap != null && cacheKey != null) {
                bitmapCache.put(cacheKey, bitmap);
              }
            } catch (Exception e) { }
          }
        } catch (Exception e) {
        }
        return bitmap;
      }

      protected void showBitmap(Bitmap bitmap) {
        if (bitmap != null && isViewTagged(view, cacheKey)) {
          view.setImageBitmap(bitmap);
        }
      }

      @Override
      protected Bitmap doInBackground(Object... params) {
        return loadBitmap(params);
      }

      @Override
      protected void onPostExecute(Bitmap result) {
        showBitmap(result);
      }
    };
    // The thread-pool executor lets several decodes run in parallel instead of queuing behind the
    // serial default executor.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static void display(final ImageView view, final String url, boolean cacheResult) {
    displayWithFlags(view, url, cacheResult, false);
  }

  public static void displayWithListener(final ImageView view, final String url, boolean cacheResult, final ImageLoadListener listener) {
    displayWithViewListener(view, url, cacheResult, false, listener);
  }

  public static void displayWithFlags(final ImageView view, final String url, boolean cacheResult, final boolean resize) {
    displayWithCallback(view, url, cacheResult, resize, createViewCallback(view, url, null));
  }

  /**
   * The view's width serves as the target size for both dimensions, so a view that has not been
   * laid out yet defers the start until its first pre-draw.
   */
  public static void displayWithCallback(final ImageView view, final String url, final boolean cacheResult, final boolean resize,
      final BitmapCallback callback) {
    if (view == null || url == null || isViewTagged(view, url)) {
      return;
    }
    view.setTag(url);

    if (view.getWidth() > 0 && view.getHeight() > 0) {
      instance.startDownload(url, cacheResult, resize, view.getWidth(), callback);
    } else {
      view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
          // The listener is removed after one call so the download starts only once; a dead
          // observer cannot be changed, so removal is skipped.
          if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
          }
          instance.startDownload(url, cacheResult, resize, view.getWidth(), callback);
          // Returning true lets the pending draw go ahead.
          return true;
        }
      });
    }
  }

  public static void displayWithViewListener(final ImageView view, final String url, boolean cacheResult, final boolean resize,
      final ImageLoadListener listener) {
    displayWithCallback(view, url, cacheResult, resize, createViewCallback(view, url, listener));
  }

  public static void removeFromCache(String cacheKey) {
    bitmapCache.remove(cacheKey);
  }

  /**
   * Calling shouldBeginDownload directly means a cached URL is delivered synchronously and never
   * reaches Downloader.
   */
  private void startDownload(final String url, boolean cacheResult, final boolean resize, final int targetDimension, final BitmapCallback callback) {
    final LoadRequest req = new LoadRequest(url, cacheResult, resize, targetDimension, callback);
    boolean startDownload = shouldBeginDownload(req.url, null, req);
    if (startDownload) {
      Downloader.enqueue(req.url, req, this);
    }
  }

  public static void loadIntoList(final List<Bitmap> list, final String url, final boolean cacheResult, final ImageLoadListener listener) {
    loadIntoListSized(list, url, cacheResult, listener, 0);
  }

  public static void loadIntoListSized(final List<Bitmap> list, final String url, final boolean cacheResult, final ImageLoadListener listener,
      final int targetDimension) {
    BitmapCallback callback = createListCallback(list, listener);
    // The resize flag is set to true, but a target of 0 skips both sampling and scaling, so
    // loadIntoList delivers full-size bitmaps.
    instance.startDownload(url, cacheResult, true, targetDimension, callback);
  }

  /**
   * False for a missing or non-String tag; the view must not be null.
   */
  public static boolean isViewTagged(ImageView view, String url) {
    Object t = view.getTag();
    return t != null && t instanceof String && ((String) t).equals(url);
  }

  public static boolean isCached(String url) {
    return url != null ? bitmapCache.containsKey(url) : false;
  }

  public static void clearCache() {
    Log.i("ImageLoader", "Cache was emptied");
    bitmapCache.clear();
    // Only asks the runtime for a collection; cleared bitmaps are freed once nothing else holds
    // them.
    System.gc();
  }

  @Override
  public boolean shouldBeginDownload(String path, String tempPath, Object context) {
    boolean startDownload = true;
    final LoadRequest target = (LoadRequest) context;
    // A hit is scaled to targetSize whenever it is positive, even if resize is false, and is
    // reported with fromCache true.
    if (bitmapCache.containsKey(target.url)) {
      Log.d("ImageLoader", "Skipping job and using cached bitmap for " + target.url);
      Bitmap bitmap = bitmapCache.get(target.url);
      if (target.targetSize > 0) {
        bitmap = AsyncImageUtil.scaleAsync(target.targetSize, bitmap);
      }
      if (target.callback != null) {
        target.callback.onLoaded(bitmap, true);
      }
      // Clearing the request drops its callback, and with it the view the callback captured.
      target.reset();
      startDownload = false;
    }
    return startDownload;
  }

  @Override
  public void onProgressChanged(String url, Object state, long total, long loaded, long elapsedMillis) {

  }

  /**
   * Decodes in two passes when resizing: a bounds-only pass reads the size, calculateInSampleSize
   * picks a power-of-two reduction, then the real decode runs and the result is scaled to the
   * exact target.
   */
  @Override
  public void onDownloadComplete(final byte[] data, String url, String filePath, Object context) {
    final LoadRequest request = (LoadRequest) context;
    AsyncTask<Object, Long, Bitmap> task = new AsyncTask<Object, Long, Bitmap>() {
      protected Bitmap loadBitmap(Object... params) {
        Bitmap bitmap = AsyncImageUtil.runSafely(new AsyncImageUtil.BitmapSupplier() {
          @Override
          public Bitmap get() {
            Options options = new Options();
            if (request.resize && request.targetSize > 0) {
              options.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(data, 0, data.length, options);
              options.inSampleSize = calculateInSampleSize(options, request.targetSize, request.targetSize);
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
          }
        });
        // A failed decode produces no callback at all, neither onLoaded nor onFailed.
        if (bitmap != null) {
          if (request.resize && request.targetSize > 0) {
            bitmap = AsyncImageUtil.scaleAsync(request.targetSize, bitmap);
          }
          // Only requests made with cacheResult set are cached.
          if (bitmap != null && request.cacheResult) {
            // The entry is keyed by URL and stores the scaled bitmap, so a later hit is that size
            // before it is scaled again to the new target.
            bitmapCache.put(request.url, bitmap);
          }
        }
        return bitmap;
      }

      protected void showBitmap(Bitmap bitmap) {
        if (bitmap != null && request.callback != null) {
          request.callback.onLoaded(bitmap, false);
        }
      }

      @Override
      protected Bitmap doInBackground(Object... params) {
        return loadBitmap(params);
      }

      @Override
      protected void onPostExecute(Bitmap result) {
        showBitmap(result);
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onDownloadFailed(String url, String path, Object context) {
    final LoadRequest target = (LoadRequest) context;
    if (target.callback != null) {
      target.callback.onFailed();
    }
    target.reset();
  }

  /**
   * For a 2000x1500 image and a 300x300 request, the halves 1000 and 750 both stay above 300 at 1
   * and 2 but 250 does not at 4, so the loop stops at 4 and the decode gives 500x375, which is no
   * smaller than the request.
   */
  public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // An image already within the requested size keeps a sample size of 1.
    if (height > reqHeight || width > reqWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps
      // both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  /**
   * Encapsulates a bitmap load request for use in the Loader callback.
   */
  private class LoadRequest {

    /**
     * Used as the download key and, when cacheResult is set, as the cache key.
     */
    public String url;
    public boolean cacheResult = false;
    public boolean resize = false;
    /**
     * Zero means no sampling or scaling.
     */
    public int targetSize = 0;
    public BitmapCallback callback;

    public LoadRequest(String url, boolean cacheResult, boolean resize, int targetSize, BitmapCallback callback) {
      this.url = url;
      this.cacheResult = cacheResult;
      this.resize = resize;
      this.targetSize = targetSize;
      this.callback = callback;
    }

    /**
     * Called after a cache hit or a failure so the request no longer holds the callback.
     */
    public void reset() {
      url = null;
      cacheResult = false;
      resize = false;
      targetSize = 0;
      callback = null;
    }
  }
}
