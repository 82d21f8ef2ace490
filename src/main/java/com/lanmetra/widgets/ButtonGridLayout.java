/*
 * GridLayout that adds one button per visible navigation item and sizes the buttons so their
 * columns fill the grid width. addButtons inflates each button and sends its click to
 * navigateOrShowError. The overridden addView sets each child's width, height and margins from
 * dimension resources and the current column count. Button width comes from an explicit layout
 * width or, otherwise, from screen width times a ratio resource minus the parent's margins. So the
 * grid needs layout params, and a parent with margin params, before buttons are added.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class ButtonGridLayout extends GridLayout {

  public ButtonGridLayout(Context context) {
    super(context);
  }

  public ButtonGridLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ButtonGridLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private int getDimenPixels(int resId) {
    return TheChurchApp.getAppContext().getResources().getDimensionPixelSize(resId);
  }

  /**
   * With adjustColumns, fewer items than columns shrinks the grid, e.g. 3 columns and 2 items
   * gives 2/3 = 0, so 2 columns. Hidden items are still counted here.
   */
  public void addButtons(List<NavigationItem> items, boolean adjustColumns, final Context context) {
    if (items != null) {
      if (adjustColumns) {
        int itemCount = items.size();
        if (getColumnCount() > 0 && itemCount / getColumnCount() < 1) {
          setColumnCount(itemCount);
        }
      }
      for (final NavigationItem item : items) {
        if (!item.hideItem()) {
          Button button = (Button)ViewUtil.inflateLayout(R.layout.button, null, context);
          button.setText(item.getName());
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              NavigationHandler.navigateOrShowError(item.getNavigationHandler(), context);
            }
          });
          addView(button);
        }
      }
    }
  }

  /**
   * Adds to any buttons already present; nothing is removed first.
   */
  public void setButtons(List<NavigationItem> items, boolean adjustColumns, Context context) {
    addButtons(items, adjustColumns, context);
  }

  /**
   * numItems includes the view just added. With 3 columns, children 1 and 2 get a right margin and
   * child 3 does not (3 % 3 == 0). From child 4 on, 4/3 > 1 adds a top margin, so the first row
   * has none.
   */
  @Override
  public void addView(View view) {
    super.addView(view);
    LayoutParams lp = (LayoutParams)view.getLayoutParams();
    lp.setGravity(Gravity.LEFT);
    lp.width = getButtonWidth();
    lp.height = getButtonHeight();
    int columns = getColumnCount();
    int numItems = getChildCount();
    if (columns > 0 && numItems / (float)columns > 1) {
      lp.topMargin = getButtonMarginTop();
    }
    if (columns > 0 && numItems % columns != 0) {
      lp.rightMargin = getGridColumnSpacing();
    }
    view.setLayoutParams(lp);
  }

  protected int getButtonHeight() {
    return getDimenPixels(R.dimen.button_height);
  }

  protected int getButtonMarginTop() {
    return getDimenPixels(R.dimen.button_grid_spacing);
  }

  /**
   * Example: a 1000 px grid with 20 px spacing and 3 columns leaves 1000 - 40 = 960, so each
   * button is 320 px.
   */
  protected int getButtonWidth() {
    int gridWidth = getGridWidth();
    int realGridWidth = gridWidth - getGridColumnSpacing() * (getColumnCount() - 1);
    int buttonWidth = (int)(realGridWidth / (float)getColumnCount());
    return buttonWidth;
  }

  protected int getGridColumnSpacing() {
    return getDimenPixels(R.dimen.button_grid_spacing);
  }

  /**
   * Casts assume the parent is a View whose layout params are MarginLayoutParams; any other parent
   * throws ClassCastException.
   */
  protected int getGridMarginLeft() {
    View parent = (View)getParent();
    MarginLayoutParams parentMargins = (MarginLayoutParams)parent.getLayoutParams();
    return parentMargins.leftMargin;
  }

  protected int getGridMarginRight() {
    View parent = (View)getParent();
    MarginLayoutParams parentMargins = (MarginLayoutParams)parent.getLayoutParams();
    return parentMargins.rightMargin;
  }

  protected int getGridWidth() {
    int width;
    MarginLayoutParams gridParams = (MarginLayoutParams)getLayoutParams();
    // Example: 1080 px wide screen, ratio 0.9 and parent margins 16 + 16 give 972 - 32 = 940 px.
    if (gridParams.width <= 0) {
      // width not given in pixels (match_parent, wrap_content or 0)
      DisplayMetrics metrics = DeviceUtil.getDisplayMetrics();
      return (int)(metrics.widthPixels * getGridWidthRatio()) - (getGridMarginLeft() + getGridMarginRight());
    }
    width = gridParams.width;
    return width;
  }

  protected float getGridWidthRatio() {
    return AppInfo.getResourceFloat(R.id.button_grid_width_ratio);
  }
}
