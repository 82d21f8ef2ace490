/*
 * Turns a finite DotPagerAdapter into an endless pager: it reports Integer.MAX_VALUE pages and
 * folds each position onto a view with a modulo. Building and destroying pages is passed to the
 * inner adapter, and a map from item to latest page decides whether a destroy still owns the view.
 */
package com.lanmetra.widgets.dotViewPager;

import android.support.v4.view.PagerAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages endlessly through the views of a DotPagerAdapter: page p shows view p % n. A view can
 * only be on screen once, so this needs more views than the pager shows at a time (4 or more);
 * a view still held by an off-screen page moves to the page that needs it.
 */
public class WrappingPagerAdapter extends PagerAdapter implements IndexedPagerAdapter {

  private final DotPagerAdapter adapter;

  /** The page each view was last put on; a page destroyed after its view moved on leaves it. */
  private final SparseIntArray pages = new SparseIntArray();

  public WrappingPagerAdapter(DotPagerAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public int getCount() {
    // With no views the count is zero; getItemIndex would then divide by zero.
    return adapter.getCount() > 0 ? Integer.MAX_VALUE : 0;
  }

  @Override
  public int getItemCount() {
    return adapter.getCount();
  }

  @Override
  public int getItemIndex(int position) {
    // Example: with 5 views, position 12 shows view 2.
    return position % adapter.getCount();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The newest page is recorded before the view moves. Example: with 5 views, view 1 on page 6
    // and then on page 11 records 11.
    pages.put(getItemIndex(position), position);
    return adapter.instantiateItem(container, getItemIndex(position));
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Only the page that last claimed the view may remove it. Destroying page 6 after page 11 took
    // view 1 leaves the view in place.
    if (pages.get(getItemIndex(position)) == position) {
      adapter.destroyItem(container, getItemIndex(position), object);
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return adapter.isViewFromObject(view, object);
  }
}
