/*
 * ImageView that can crop an aspect-filling image against an edge chosen by android:gravity, and
 * can round a bitmap's corners. A gravity from XML sets the alignment fractions and switches to
 * matrix scaling; updateImageMatrix then recomputes the matrix whenever the frame changes and on
 * layout. Rounding happens only in setImageBitmap when cornerRadius is above 0, so the radius must
 * be set before the bitmap. It uses the view's current size at that moment.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.lanmetra.util.ImageUtil;

public class BetterImageView extends ImageView {

  private double cornerRadius = 0;
  private int gravity = 0;
  /**
   * alignX and alignY are fractions from 0 to 1 of the cropped excess that is placed before the
   * visible part: 0 keeps the left/top, 1 keeps the right/bottom.
   */
  private float alignX = 0f;
  private float alignY = 0f;

  /**
   * Only these exact values change the alignment, with Gravity.CENTER being both centre flags. Any
   * other non-zero gravity, such as TOP combined with LEFT, keeps the default (0, 0) top-left
   * alignment but still switches to matrix scaling.
   */
  private void applyGravityScale() {
    switch (gravity) {
      case Gravity.TOP:
        setAlignment(0.5f, 0f);
        break;
      case Gravity.BOTTOM:
        setAlignment(0.5f, 1f);
        break;
      case Gravity.LEFT:
        setAlignment(0.0f, 0.5f);
        break;
      case Gravity.RIGHT:
        setAlignment(1.0f, 0.5f);
        break;
      case Gravity.CENTER:
        setAlignment(0.5f, 0.5f);
        break;
    }
    setScaleType(ScaleType.MATRIX);
  }

  private void setAlignment(float horizontal, float vertical) {
    this.alignX = horizontal;
    this.alignY = vertical;
  }

  public BetterImageView(Context context) {
    super(context);
    readAttributes(context, null, 0);
  }

  public BetterImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public BetterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs, defStyleAttr);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    if (attrs != null) {
      // Reads only the gravity attribute; 0 (no gravity) leaves the normal scale type in place.
      TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity }, defStyleAttr, 0);
      this.gravity = ta.getInt(0, 0);
      if (this.gravity != 0) {
        applyGravityScale();
      }
      ta.recycle();
    }
  }

  public double getCornerRadius() {
    return cornerRadius;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (this.gravity != Gravity.NO_GRAVITY) {
      updateImageMatrix();
    }
  }

  public void setCornerRadius(double cornerRadius) {
    this.cornerRadius = cornerRadius;
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    // This runs before super.setFrame, so it still sees the old size; the call in onLayout
    // recomputes the matrix with the new size.
    if (this.gravity != Gravity.NO_GRAVITY) {
      updateImageMatrix();
    }
    return super.setFrame(l, t, r, b);
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    // Rounding uses the current getWidth and getHeight, which are 0 before the first layout.
    if (cornerRadius > 0) {
      setBackgroundColor(Color.TRANSPARENT);
      bm = ImageUtil.AsyncImageUtil.roundCornersAsync(bm, getWidth(), getHeight(), cornerRadius);
    }
    super.setImageBitmap(bm);
  }

  /**
   * Scales the drawable to cover the padded view area, cropping the longer side. Does nothing
   * without a drawable or when the drawable reports a zero size.
   */
  private void updateImageMatrix() {
    final int bitmapWidth = getDrawable() != null ? getDrawable().getIntrinsicWidth() : 0;
    final int bitmapHeight = getDrawable() != null ? getDrawable().getIntrinsicHeight() : 0;
    if (bitmapWidth != 0 && bitmapHeight != 0) {
      final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
      final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

      final float scale;
      // Example: a 400x200 bitmap in a 100x100 view is wide (400*100 > 100*200), so scale =
      // 100/200 = 0.5. That gives a 200x200 source window, and alignX 1 puts it at left 200,
      // showing the right half.
      boolean wideBitmap = bitmapWidth * viewHeight > viewWidth * bitmapHeight;

      if (wideBitmap) {
        scale = (float) viewHeight / (float) bitmapHeight;
      }
      else {
        scale = (float) viewWidth / (float) bitmapWidth;
      }

      // The size, in bitmap pixels, of the part of the bitmap that fits in the view at this scale.
      final float scaledWidth = (float) viewWidth / scale;
      final float scaledHeight = (float) viewHeight / scale;

      final float leftMargin = (bitmapWidth - scaledWidth) * alignX;
      final float topMargin = (bitmapHeight - scaledHeight) * alignY;

      final RectF drawableRect = new RectF(leftMargin, topMargin, leftMargin + scaledWidth, topMargin + scaledHeight);
      final RectF viewRect = new RectF(0f, 0f, viewWidth, viewHeight);
      final Matrix matrix = getImageMatrix();
      // FILL maps the source window onto the view exactly; the two rectangles have the same aspect
      // ratio by construction.
      matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL);
      setImageMatrix(matrix);
    }
  }

}
