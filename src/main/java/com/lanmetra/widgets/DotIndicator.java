/*
 * Shows a horizontal row of dots for a ViewPager whose adapter is an IndexedPagerAdapter, with one
 * dot per item and the current item's dot using the selected drawable. setViewPager wires
 * everything up: it builds the dots, listens for page selection to swap drawables and run
 * animations, and observes the adapter to rebuild when the item count changes. Pager positions
 * pass through getItemIndex to become dot indices. XML attributes are read first, then
 * initDefaults fills in sizes, animators and drawables.
 */
package com.lanmetra.widgets;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.dotViewPager.IndexedPagerAdapter;

public class DotIndicator extends LinearLayout {

  private ViewPager viewPager;

  private IndexedPagerAdapter adapter;

  /**
   * Played on the newly selected dot. deselectAnimator below plays on the dot losing selection.
   */
  private Animator selectAnimator;

  private Animator deselectAnimator;

  /**
   * Zero-duration copies used when dots are built, so new dots go straight to the end state of the
   * select or deselect animation.
   */
  private Animator selectedDotAnimator;

  private Animator unselectedDotAnimator;

  /**
   * -1 marks a size as unset; initDefaults replaces it with 5 dp.
   */
  private int dotMargin = -1;

  private int dotWidth = -1;

  private int dotHeight = -1;

  private int selectAnimRes = R.anim.scale_with_alpha;

  /**
   * 0 means deselection reuses the select animation run backwards.
   */
  private int deselectAnimRes = 0;

  private int selectedDrawable = R.drawable.white_radius;

  private int unselectedDrawable = R.drawable.white_radius;

  /**
   * Index of the selected dot, or -1 when none is selected.
   */
  private int currentPosition = -1;

  private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int i, float v, int i1) {
      // empty
    }

    @Override
    public void onPageSelected(int position) {
      // The adapter maps the pager position to an item index, which is also the dot's child index.
      int realPosition = adapter.getItemIndex(position);
      if (realPosition != currentPosition && viewPager.getAdapter() != null && adapter.getItemCount() > 0) {
        // Ending an animator jumps it to its final values, so the previous dot settles before the
        // animators are retargeted.
        if (deselectAnimator.isRunning()) {
          deselectAnimator.end();
          deselectAnimator.cancel();
        }
        if (selectAnimator.isRunning()) {
          selectAnimator.end();
          selectAnimator.cancel();
        }

        // A negative index means no dot was selected, so there is nothing to deselect.
        if (currentPosition >= 0) {
          View currentDot = getChildAt(currentPosition);
          currentDot.setBackgroundResource(unselectedDrawable);
          deselectAnimator.setTarget(currentDot);
          deselectAnimator.start();
        }

        View selectedDot = getChildAt(realPosition);
        selectedDot.setBackgroundResource(selectedDrawable);
        selectAnimator.setTarget(selectedDot);
        selectAnimator.start();

        currentPosition = realPosition;

      }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
      // empty
    }
  };

  private DataSetObserver dataSetObserver = new DataSetObserver() {

    @Override
    public void onChanged() {
      super.onChanged();

      // Dots are rebuilt only when the count differs; a change that keeps the count leaves them as
      // they are.
      int newCount = adapter.getItemCount();
      int currentCount = getChildCount();


      if (newCount == currentCount) {
        // no change
      }
      else {
        if (currentPosition < newCount) {
          currentPosition = adapter.getItemIndex(viewPager.getCurrentItem());
        }
        else {
          currentPosition = -1;
        }

        rebuildDots();
      }
    }
  };

  public DotIndicator(Context context) {
    super(context);
    init(context, null);
  }

  public DotIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * The selected dot is taken from the pager's current item through getItemIndex, not from
   * currentPosition.
   */
  private void rebuildDots() {
    removeAllViews();

    int count = adapter.getItemCount();
    if (count > 0) {
      int currentItem = adapter.getItemIndex(viewPager.getCurrentItem());
      for (int i = 0; i < count; i++) {
        if (currentItem == i) {
          addDot(selectedDrawable, selectedDotAnimator);
        }
        else {
          addDot(unselectedDrawable, unselectedDotAnimator);
        }
      }
    }
  }

  /**
   * Any run still in progress is ended before the shared animator is retargeted to the new dot.
   */
  private void addDot(int resId, Animator animator) {
    if (animator.isRunning()) {
      animator.end();
      animator.cancel();
    }

    View dot = new View(getContext());
    dot.setBackgroundResource(resId);

    // addView with sizes creates LinearLayout params; the margins are set on them afterwards.
    addView(dot, dotWidth, dotHeight);

    LayoutParams lp = (LayoutParams)dot.getLayoutParams();
    lp.leftMargin = dotMargin;
    lp.rightMargin = dotMargin;
    dot.setLayoutParams(lp);

    animator.setTarget(dot);
    animator.start();
  }

  /**
   * Fills anything unset. The 5 dp margin applies only without XML, because readAttributes
   * defaults the margin to 4 dp. Zero resource ids fall back to the built-in animation and
   * drawable.
   */
  private void initDefaults(Context context) {
    int dotSize = ViewUtil.dpToPx(5.0);
    if (dotWidth < 0) {
      dotWidth = dotSize;
    }
    if (dotHeight < 0) {
      dotHeight = dotSize;
    }
    if (dotMargin < 0) {
      dotMargin = dotSize;
    }

    selectAnimRes = selectAnimRes == 0 ? R.anim.scale_with_alpha : selectAnimRes;
    selectAnimator = createSelectAnimator(context);
    selectedDotAnimator = createSelectAnimator(context);
    selectedDotAnimator.setDuration(0);

    deselectAnimator = createDeselectAnimator(context);
    unselectedDotAnimator = createDeselectAnimator(context);
    unselectedDotAnimator.setDuration(0);

    selectedDrawable = selectedDrawable == 0 ? R.drawable.white_radius : selectedDrawable;
    // An unset unselected drawable reuses the selected one.
    unselectedDrawable = unselectedDrawable == 0 ? selectedDrawable : unselectedDrawable;
  }

  private void init(Context context, AttributeSet attrs) {
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER);

    readAttributes(context, attrs);

    initDefaults(context);

  }

  private Animator createSelectAnimator(Context context) {
    return AnimatorInflater.loadAnimator(context, selectAnimRes);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);
      dotWidth = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_dotWidth, -1);
      dotHeight = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_dotHeight, -1);
      dotMargin = typedArray
        .getDimensionPixelSize(R.styleable.DotIndicator_dotMargin, ViewUtil.dpToPx(4.0));
      selectAnimRes = typedArray
        .getResourceId(R.styleable.DotIndicator_selectAnim, R.anim.scale_with_alpha);
      deselectAnimRes = typedArray.getResourceId(R.styleable.DotIndicator_deselectAnim, 0);
      selectedDrawable = typedArray
        .getResourceId(R.styleable.DotIndicator_selectedDrawable, R.drawable.white_radius);
      unselectedDrawable = typedArray
        .getResourceId(R.styleable.DotIndicator_unselectedDrawable, selectedDrawable);
      typedArray.recycle();
    }
  }

  /**
   * Without a deselect resource, the select animation is loaded again with ReverseInterpolator so
   * it plays backwards.
   */
  private Animator createDeselectAnimator(Context context) {
    Animator animator;
    if (deselectAnimRes == 0) {
      animator = AnimatorInflater.loadAnimator(context, selectAnimRes);
      animator.setInterpolator(new ReverseInterpolator());
    }
    else {
      animator = AnimatorInflater.loadAnimator(context, deselectAnimRes);
    }
    return animator;
  }

  /**
   * The pager's adapter must be an IndexedPagerAdapter or the cast throws. The previous adapter's
   * observer is removed before a new one is attached.
   */
  public void setViewPager(ViewPager viewPager) {
    this.viewPager = viewPager;
    if (adapter != null) {
      adapter.unregisterDataSetObserver(dataSetObserver);
    }
    adapter = (IndexedPagerAdapter)viewPager.getAdapter();
    if (this.viewPager != null && adapter != null) {
      currentPosition = 0;
      rebuildDots();

      // Removing first means calling this again with the same pager does not register the listener
      // twice.
      this.viewPager.removeOnPageChangeListener(onPageChangeListener);
      this.viewPager.addOnPageChangeListener(onPageChangeListener);

      adapter.registerDataSetObserver(dataSetObserver);
    }
  }

  private class ReverseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
      // 1 - t maps t = 0 to 1 and t = 1 to 0, so the animation runs from its end back to its
      // start.
      return Math.abs(1.0f - t);
    }
  }
}
