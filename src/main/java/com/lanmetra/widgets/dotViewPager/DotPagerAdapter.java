/*
 * Backs a ViewPager with a plain list of views, where page index and list index are the same, so
 * each item has exactly one page. A view joins the pager's container when its page is built and
 * leaves it when the page is destroyed.
 */
package com.lanmetra.widgets.dotViewPager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a list of views, one page per view.
 */
public class DotPagerAdapter extends PagerAdapter implements IndexedPagerAdapter {

  private final List<View> views = new ArrayList<View>();

  /**
   * Inserts the view at position and shifts later views right; a position outside 0..size throws
   * IndexOutOfBoundsException. The notify call makes the pager and registered observers read the
   * count again.
   */
  public void addView(View view, int position) {
    views.add(position, view);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return views.size();
  }

  @Override
  public int getItemCount() {
    return getCount();
  }

  @Override
  public int getItemIndex(int position) {
    // Here pages and items correspond one to one.
    return position;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view = views.get(position);
    // A wrapping pager may still hold the view on an off-screen page: it moves to the new page.
    if (view.getParent() != null) {
      ((ViewGroup)view.getParent()).removeView(view);
    }
    container.addView(view);
    return view;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The object is the view that instantiateItem returned, so it can be removed directly.
    container.removeView((View)object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
