/*
 * Static view helpers for sizing, visibility, fades, text and markdown, and tearing down view
 * trees. While its animation runs, fadeVisibility records a target state in visibilityOverrides,
 * keyed by the view's hashCode. isViewVisible reads that target in preference to the view's
 * current state, so repeated show or hide calls mid-fade compare against where the view is
 * heading. setTextById and setMarkdownText look up a TextView and hand it to setTextOrHide, which
 * decides visibility and the returned empty flag.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import in.uncod.android.bypass.Bypass;

import java.util.HashMap;

public class ViewUtil {

    private static String logTag = "ViewUtil";

    public enum ScaleMode { FIT, FILL };

    //maps View.hashCode() to a boolean value set when a view visibility animation is running
    private static HashMap<Integer, Boolean> visibilityOverrides = new HashMap<Integer, Boolean>();

    /**
     * Scales width and height by one common factor so the aspect ratio is kept. FIT uses the
     * smaller ratio so the result fits inside the parent; FILL uses the larger so it covers it.
     * Example: 200×100 into 400×400 gives ratios 2 and 4, so FIT yields 400×200 and FILL yields
     * 800×400. The params must hold positive pixel sizes, and are changed in place and returned.
     */
    public static ViewGroup.LayoutParams scaleLayoutParams(ViewGroup.LayoutParams layoutParams, int parentWidth, int parentHeight, ScaleMode scaleMode) {
        float widthScale;
        float heightScale;

        float originalWidth = layoutParams.width;
        float originalHeight = layoutParams.height;

        float destWidth = parentWidth;
        float destHeight = parentHeight;

        widthScale = destWidth / originalWidth;
        heightScale = destHeight / originalHeight;

        float commonScale = 1;
        if (scaleMode == ScaleMode.FIT) {
            commonScale = Math.min(widthScale, heightScale);
        } else if (scaleMode == ScaleMode.FILL) {
            commonScale = Math.max(widthScale, heightScale);
        }

        float scaledWidth = originalWidth * commonScale;
        float scaledHeight = originalHeight * commonScale;

        layoutParams.width = (int) scaledWidth;
        layoutParams.height = (int) scaledHeight;

        return layoutParams;
    }

    public static void clearVisibilityOverride(View view) {
        if (view != null) {
            // Lets isViewVisible fall back to the view's real visibility and alpha, for example
            // after a fade is cancelled.
            visibilityOverrides.remove(view.hashCode());
        }
    }

    public static void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    public static void styleTextView(View parentView, int textViewId) {
        // The id must resolve to a TextView whose layout params are MarginLayoutParams; otherwise
        // the cast or the later calls fail.
        TextView textView = (TextView) parentView.findViewById(textViewId);

        //set line spacing to 120%
        textView.setLineSpacing(0, 1.2f);

        //set justification to left
        textView.setGravity(Gravity.LEFT);
        ViewGroup.MarginLayoutParams viewLayout = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        viewLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewLayout.setMargins(0, 0, 0, 0);
        textView.setLayoutParams(viewLayout);
    }

    public static float getDimensionDp(Context context, int dimensionId) {
        float density = context.getResources().getDisplayMetrics().density;
        // getDimension returns pixels, so dividing by density gives dp: 48px at density 2 is 24dp.
        float dp = context.getResources().getDimension(dimensionId) / density;

        return dp;
    }

    public static void setViewSize(View view, int width, int height) {
        if (view != null) {
            // The view must already have layout params. They are edited in place and reapplied, so
            // the new size is laid out.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setViewVisible(View view, boolean isVisible) {
        applyVisibility(view, isVisible, View.GONE, false);
    }

    /**
     * hiddenValue is the visibility used when hiding, GONE or INVISIBLE. With alsoSetEnabled, the
     * view is also disabled while hidden and enabled while shown.
     */
    public static void applyVisibility(View view, boolean shouldShow, int hiddenValue, boolean alsoSetEnabled) {
        if (view != null) {
            if (shouldShow) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(hiddenValue);
            }
            if (alsoSetEnabled) {
                view.setEnabled(shouldShow);
            }
        }
    }

    public static void fadeVisibility(final View view, final boolean visible, Context context) {
        // The comparison uses isViewVisible, so a second call with the same target during a fade
        // does nothing, while the opposite target starts a new fade.
        if (context == null || view == null || visible == isViewVisible(view)) return;

        final int hash = view.hashCode();

        // Recorded before the animation starts, so visibility checks see the target state right
        // away.
        visibilityOverrides.put(hash, visible);

        Animation animation;
        if (visible) {
            // Showing makes the view visible first so the fade-in can be seen; hiding leaves it
            // visible until the fade-out ends.
            view.setVisibility(View.VISIBLE);
            animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        } else {
            animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (!visible) {
                    // Hidden views end up INVISIBLE, keeping their layout space, rather than GONE.
                    view.setVisibility(View.INVISIBLE);
                }

                //release the override entry unless a newer request has replaced it
                if (visibilityOverrides.containsKey(hash) && visibilityOverrides.get(hash) == visible) {
                    visibilityOverrides.remove(hash);
                }
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(animation);
    }

    public static void crossFadeImage(final ImageView imageViewCurrent, final ImageView imageViewNext, final Drawable drawable, final Animation.AnimationListener listener, Context context) {
        // Any null argument makes this do nothing.
        if (imageViewCurrent == null || imageViewNext == null || drawable == null || context == null) return;

        //set up next image with new drawable, but keep it hidden
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        //make current drawable be whatever was in next image
        imageViewCurrent.setImageDrawable(imageViewNext.getDrawable());

        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {
                //hide next image while we replace its image
                imageViewNext.setVisibility(View.INVISIBLE);

                //replace next image with new drawable
                imageViewNext.setImageDrawable(drawable);

                if (listener != null)
                    listener.onAnimationStart(animation);
            }

            public void onAnimationEnd(Animation animation) {
                //make next drawable visible again
                imageViewNext.setVisibility(View.VISIBLE);

                if (listener != null)
                    listener.onAnimationEnd(animation);

                // The current view's drawable is dropped only after the caller's listener has run.
                imageViewCurrent.setImageDrawable(null);
            }
        });
        imageViewNext.startAnimation(animation);
    }

    public static boolean setMarkdownText(View parentView, int textViewId, CharSequence charSequence, boolean hideOnNull) {
        boolean isEmpty = false;
        View view = parentView.findViewById(textViewId);
        if (view instanceof TextView) {
            // A Bypass renderer is built on each call, with gray block quotes and horizontal rules
            // turned off.
            Bypass bypass = new Bypass(AppInfo.getContext(), new Bypass.Options().setBlockQuoteColor(Color.GRAY).setHruleEnabled(false));

            CharSequence markdown = null;
            if (charSequence != null)
                markdown = bypass.markdownToSpannable(charSequence.toString());

            TextView textView = (TextView) view;
            // Makes links in the rendered markdown clickable.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            isEmpty = ViewUtil.setTextOrHide(textView, markdown, hideOnNull);
        }
        // Also false when the id doesn't resolve to a TextView.
        return isEmpty;
    }

    /** Sets the text. Returns true if the passed charSequence is empty, false otherwise;
     * always true when hideOnNull is false and false when textView is null.
     */
    public static boolean setTextOrHide(TextView textView, CharSequence charSequence, boolean hideOnNull) {
        boolean isEmpty = false;
        if (textView != null) {
            textView.setText(charSequence);
            // LangUtil.isEmpty decides emptiness. With hideOnNull, an empty value hides the view
            // with GONE and a non-empty one shows it.
            isEmpty = LangUtil.isEmpty(charSequence);
            if (hideOnNull) {
                textView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            } else {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    public static boolean isViewVisible(View view) {
        // The view must not be null, and its hashCode must match the key fadeVisibility stored.
        int hash = view.hashCode();
        boolean visible;

        if (!visibilityOverrides.containsKey(hash)) {
            // Without an override, a view counts as visible only when it is VISIBLE and not fully
            // transparent, so alpha 0 reads as hidden.
            visible = view.getVisibility() == View.VISIBLE && view.getAlpha() > 0;
        } else {
            visible = visibilityOverrides.get(hash);
        }

        return visible;
    }

    public static boolean setTextById(View parentView, int textViewId, CharSequence charSequence, boolean hideOnNull) {
        boolean isEmpty = false;
        // Returns false without touching any view when the id doesn't resolve to a TextView.
        View view = parentView.findViewById(textViewId);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            isEmpty = ViewUtil.setTextOrHide(textView, charSequence, hideOnNull);
        }
        return isEmpty;
    }

    public static int dpToPx(double dp) {
        // Truncates toward zero: 10dp at density 1.5 is 15px, and 1dp at density 1.5 is 1px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, AppInfo.getContext().getResources().getDisplayMetrics());
    }

    public static View inflateLayout(int layoutId, ViewGroup parent, Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null parent, the inflated view is attached to it and the parent is returned;
        // with null, the inflated view itself is returned.
        return inflater.inflate(layoutId, parent);
    }

    public static void releaseView(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                // Clearing the drawable callback stops the background from holding a reference
                // back to the view.
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                // Children are released before removeAllViews, since removal empties the child
                // list this loop walks.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    releaseView(((ViewGroup) view).getChildAt(i));
                }
                // Some ViewGroup subclasses, such as AdapterView, throw on removeAllViews; that
                // exception is swallowed, leaving those children attached.
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (Exception e) {
                }
            }
        }
    }
}
