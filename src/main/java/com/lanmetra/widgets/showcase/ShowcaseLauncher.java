package com.lanmetra.widgets.showcase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.trigger.TriggerItem;

/**
 * Shows a trigger's showcase over the screen: the screen dimmed, a ring around the target view
 * (item.targetViewRect) and the showcase's title and body below it. A tap closes it; once shown,
 * the item is marked so that it is not shown again.
 */
public class ShowcaseLauncher {

  private static final int DIM_COLOR = 0xB0000000;

  private final Context context;

  private final TriggerItem item;

  public ShowcaseLauncher(Context context, TriggerItem item) {
    this.context = context;
    this.item = item;
  }

  public void show() {
    final Rect target = new Rect(item.targetViewRect);
    final int padding = ViewUtil.dpToPx(8.0);
    final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(ViewUtil.dpToPx(3.0));
    ringPaint.setColor(Color.WHITE);

    FrameLayout overlay = new FrameLayout(context) {
      @Override
      protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(DIM_COLOR);
        float radius = Math.max(target.width(), target.height()) / 2f + padding;
        canvas.drawCircle(target.exactCenterX(), target.exactCenterY(), radius, ringPaint);
        super.dispatchDraw(canvas);
      }
    };

    ShowcaseContentHandler content = (ShowcaseContentHandler)item.handler;
    TextView text = new TextView(context);
    text.setTextColor(Color.WHITE);
    text.setGravity(Gravity.CENTER_HORIZONTAL);
    text.setPadding(padding * 2, 0, padding * 2, 0);
    String title = content.title == null ? "" : content.title;
    String body = content.body == null ? "" : content.body;
    text.setText(TextUtils.isEmpty(title) || TextUtils.isEmpty(body) ? title + body : title + "\n" + body);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    lp.topMargin = target.bottom + padding * 3;
    overlay.addView(text, lp);

    final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
    overlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setContentView(overlay);
    dialog.show();

    ApplicationInstance.getCurrentInstance().getTriggers().markShown(item);
  }
}
