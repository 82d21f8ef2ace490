/*
 * Each call to show adds a full-window overlay to the activity's decor view. A custom FrameLayout
 * paints the dim and the ring, a TextView at the bottom holds the text, and the item is marked as
 * shown right away. The overlay removes itself on the first touch: it hides at once and is taken
 * off the window on a later frame.
 */
package com.lanmetra.widgets.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.trigger.TriggerItem;

/**
 * Shows a trigger's showcase over the activity's window: the screen dimmed, a ring around the target view
 * (item.targetViewRect, measured from below the status bar) and the showcase's title and body at the bottom. The
 * first touch closes it and goes on to the screen below; once shown, the item is marked so that it is not shown again.
 */
public class ShowcaseLauncher {

  /**
   * An ARGB color: alpha 0xB0, which is 176 of 255, over black.
   */
  private static final int DIM_COLOR = 0xB0000000;

  private final Context context;

  private final TriggerItem item;

  public ShowcaseLauncher(Context context, TriggerItem item) {
    this.context = context;
    this.item = item;
  }

  public void show() {
    // A copy, so the ring is drawn where the target was when show ran.
    final Rect target = new Rect(item.targetViewRect);
    final int padding = ViewUtil.dpToPx(8.0);
    final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(ViewUtil.dpToPx(3.0));
    ringPaint.setColor(Color.WHITE);
    // The context must be an Activity; any other context makes this cast throw ClassCastException.
    final ViewGroup window = (ViewGroup) ((Activity) context).getWindow().getDecorView();

    final FrameLayout overlay = new FrameLayout(context) {
      @Override
      protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(DIM_COLOR);
        // Half the target's longer side plus padding. Example: a 96x48 px target, where 8 dp is 24
        // px, gives a radius of 72.
        float radius = Math.max(target.width(), target.height()) / 2f + padding;
        canvas.drawCircle(target.exactCenterX(), target.exactCenterY(), radius, ringPaint);
        // The children draw after the dim, so the text is not darkened.
        super.dispatchDraw(canvas);
      }

      @Override
      public boolean dispatchTouchEvent(MotionEvent event) {
        // Hiding stops drawing at once. The removal is posted because the decor view is still
        // dispatching this event to its children, and returning false passes the touch on to them.
        setVisibility(GONE);
        final FrameLayout self = this;
        post(new Runnable() {
          @Override
          public void run() {
            window.removeView(self);
          }
        });
        return false;
      }
    };

    // The item's handler must be a ShowcaseContentHandler; otherwise this cast throws
    // ClassCastException.
    ShowcaseContentHandler content = (ShowcaseContentHandler)item.handler;
    TextView text = new TextView(context);
    text.setTextColor(Color.WHITE);
    text.setGravity(Gravity.CENTER_HORIZONTAL);
    text.setPadding(padding * 2, 0, padding * 2, padding * 6);
    // Null parts become empty, and the newline is added only when both parts have text. Example:
    // title Tip with an empty body shows just Tip.
    String title = content.title == null ? "" : content.title;
    String body = content.body == null ? "" : content.body;
    text.setText(TextUtils.isEmpty(title) || TextUtils.isEmpty(body) ? title + body : title + "\n" + body);
    overlay.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // The top margin puts the overlay's origin below the status bar, the same origin
    // targetViewRect uses.
    lp.topMargin = DeviceUtil.getStatusBarHeight(window);
    window.addView(overlay, lp);

    // Marked when the overlay is added, not when it is dismissed, so a showcase left before any
    // touch still counts as shown.
    ApplicationInstance.getCurrentInstance().getTriggers().markShown(item);
  }
}
