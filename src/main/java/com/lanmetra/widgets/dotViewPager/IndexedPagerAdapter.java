/*
 * Lets an indicator count items and map a pager position to its item without knowing whether pages
 * wrap. The observer methods have the same signatures as PagerAdapter's, so pager adapters already
 * provide them.
 */
package com.lanmetra.widgets.dotViewPager;

import android.database.DataSetObserver;

/**
 * A pager adapter whose pages map to a number of items, several pages possibly showing the same
 * item; a DotIndicator shows one dot per item.
 */
public interface IndexedPagerAdapter {
  int getItemCount();

  int getItemIndex(int position);

  void registerDataSetObserver(DataSetObserver observer);

  void unregisterDataSetObserver(DataSetObserver observer);
}
