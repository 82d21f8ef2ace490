/*
 * Supplies one page per table row to the large carousel pager, each page an inflated item layout
 * whose image starts as the row's thumbnail-width image unless the item's full image is already
 * cached. The full image comes from the item's content handler and is loaded only for the primary
 * page, either when the pager makes it primary or when refreshItem reports that its content has
 * arrived. A spinner covers a page while its content or large image is pending. releaseResources
 * drops those large images from the image cache and clears the adapter's references.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtil;

import java.net.URL;

public class CarouselPagerAdapter extends PagerAdapter {

  private int width;
  private int height;

  private Context context;
  private CarouselTableHandler handler;

  /**
   * Set by the fragment before pages are created and attached to every page's large image.
   */
  private android.view.View.OnClickListener clickListener = null;

  /**
   * The page currently primary in the pager and its index, -1 until the pager picks one;
   * refreshItem uses them to skip pages not on screen.
   */
  private View primaryView = null;
  private int primaryPosition = -1;

  public CarouselPagerAdapter(Context context, CarouselTableHandler handler, int width, int height) {
    this.context = context;
    this.handler = handler;
    this.width = width;
    this.height = height;
  }

  private void loadImage(final View v, String url) {

    final Context _context = context;

    final View spinner = v.findViewById(R.id.loading_spinner);
    ImageView iv = (ImageView) v.findViewById(R.id.carousel_image_large);

    // The url is compared with the image view's tag so a page already tagged with that url is not
    // reloaded.
    String existingUrl = (String) iv.getTag();

    // A null url, meaning the content has not loaded yet, leaves the current image and spinner as
    // they are.
    if (url != null && !url.equals(existingUrl)) {
      spinner.setVisibility(View.VISIBLE);
      ImageLoader.displayWithListener(iv, url, true, new ImageLoader.ImageLoadListener() {

        public void imageLoadComplete(ImageView iv, boolean wasAlreadyInMemory) {
          ViewUtil.fadeVisibility(spinner, false, _context);
        }

        // After a failed download the spinner stays visible.
        public void imageDownloadFailed(ImageView iv) {}
      });
    }
  }

  /**
   * Returns null while the item's content handler is missing or has no data.
   */
  private String getItemImageUrl(int position) {
    String url = null;
    CarouselContentHandler contentHandler = handler.getItemContent(position);
    // The image set is asked for its url at the screen's width, unlike the thumbnail calls that
    // pass a cell's width.
    URL optimalUrl = (contentHandler != null && contentHandler.hasData()) ? contentHandler.images
        .getOptimalUrlForWidth(ImageSet.TARGET_WIDTH_SCREEN) : null;

    if (optimalUrl != null) {
      url = optimalUrl.toString();
    }

    return url;
  }

  /**
   * Drops each loaded item's width-sized image from the cache.
   */
  private void removeImagesFromCache() {
    for (int i = 0; i < handler.tableRows.size(); i++) {
      CarouselContentHandler contentHandler = handler.getItemContent(i);
      if (contentHandler != null && contentHandler.hasData()) {
        String optimalUrl = contentHandler.images.getOptimalUrlForWidth(width).toString();
        ImageLoader.removeFromCache(optimalUrl);
      }
    }
  }

  public void releaseResources() {
    // The cache cleanup runs first because it still needs the handler that is cleared below.
    removeImagesFromCache();

    context = null;
    primaryView = null;
    handler = null;
  }

  public void refreshItem(int position) {
    // Only the primary page is reloaded; other pages get their large image when setPrimaryItem
    // runs for them.
    boolean isPrimary = (position == primaryPosition);

    if (isPrimary && primaryView != null) {
      String url = getItemImageUrl(position);
      loadImage(primaryView, url);
    }
  }

  public void setItemClickListener(android.view.View.OnClickListener l) {
    clickListener = l;
  }

  // ------------------------------------------------
  // Overrides from PagerAdapter
  // ------------------------------------------------

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    View v = (View) object;
    ViewUtil.releaseView(v);
    container.removeView((ViewGroup) object);
  }

  @Override
  public int getCount() {
    return handler.tableRows.size();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Log.d("CarouselTableAdapter", "instantiateItem(" + position + ")");
    TableRow row = handler.tableRows.get(position);
    // The row is given its 1-based position as text, so the first row becomes "1".
    row.setPosition(Integer.toString(position + 1));
    ViewGroup recycled = null;
    View v = ViewUtil.inflateLayout(R.layout.table_carousel_item, recycled, context);
    container.addView(v);
    ImageView iv = (ImageView) v.findViewById(R.id.carousel_image_large);
    iv.setOnClickListener(clickListener);

    String url = getItemImageUrl(position);
    // A cached large image is shown at once; otherwise the page starts with the row image, and the
    // spinner is raised only when the content handler exists but is still empty.
    if (url != null && ImageLoader.isCached(url)) {
      // use url (image already loaded)
    } else {
      // use table url until the table handler loads this item
      url = row.getOptimalUrlForWidth((int) context.getResources().getDimension(
          R.dimen.small_carousel_thumbnail_width)).toString();

      CarouselContentHandler contentHandler = handler.getItemContent(position);
      if (contentHandler != null && !contentHandler.hasData()) {
        v.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
      }
    }
    ImageLoader.display(iv, url, true);

    return v;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Pages match by identity, since instantiateItem returns the page view itself as the key.
    return view == (ViewGroup) object;
  }

  @Override
  public void restoreState(Parcelable savedState, ClassLoader classLoader) {
    // do nothing
  }

  @Override
  public Parcelable saveState() {
    // do nothing
    return null;
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    // This can run more than once for the same page; the url check in loadImage keeps an unchanged
    // page from reloading.
    primaryView = (ViewGroup) object;
    primaryPosition = position;
    String url = getItemImageUrl(position);
    loadImage(primaryView, url);
    super.setPrimaryItem(container, position, object);
  }
}
