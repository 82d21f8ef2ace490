/*
 * Holds one trigger read from JSON (key, showcase id and action handler) together with the id of a
 * target view and that view's measured bounds. execute asks a ShowcaseContentHandler to load its
 * data. When loading finishes, it waits for pre-draw passes on the activity's action bar container
 * until updateTargetViewRect finds the target view, then launches a showcase for this item.
 * targetViewId has to be set before execute, or the rectangle stays whatever was last stored and
 * the launch waits on it.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.mediarouter.R;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseLauncher;

/**
 * This class represents a trigger and its corresponding handler. In other words, a TriggerItem's <i>handler</i> will get executed when
 * a pending (this) TriggerItem is shown
 */
public class TriggerItem {

  public interface OnTargetPreparedListener {
    void onTargetPrepared();
  }

  @Expose
  @SerializedName("trigger_key")
  public TriggerKey triggerKey;

  @Expose
  @SerializedName("sapid")
  public String showcaseId;

  @Expose
  @SerializedName("actions")
  public ActionHandler handler;

  /**
   * -1 means no target view; updateTargetViewRect then leaves targetViewRect untouched.
   */
  public int targetViewId = -1;

  /**
   * Bounds of the target view relative to the window, with the status bar height taken off the
   * top. It is null until the view is found, and null again if the view is later missing.
   */
  public Rect targetViewRect = null;

  /**
   * Only ShowcaseContentHandler handlers do anything; any other handler makes this a no-op. The
   * loaded listener is registered before loadData so it is in place when loading completes.
   */
  public void execute(final Context context) {
    if (handler instanceof ShowcaseContentHandler) {
      final ShowcaseContentHandler scHandler = (ShowcaseContentHandler)handler;
      scHandler.setOnContentLoadedListener(new ContentHandler.OnContentLoadedListener() {
       
        @Override
        public void onContentLoaded(ContentHandler handler) {
          if (context != null) {
            setActionForOnPreparedTargetView(context, new OnTargetPreparedListener() {
              @Override
              public void onTargetPrepared() {
                // launch showcase after view has been prepared
                ShowcaseLauncher launcher = new ShowcaseLauncher(context, TriggerItem.this);
                launcher.show();
              }
            });
          }

        }
      });

      scHandler.loadData();
    }
  }

  /**
   * Nothing happens if listener is null, if context is not an Activity, or if that activity has no
   * action bar container.
   */
  public void setActionForOnPreparedTargetView(Context context, final OnTargetPreparedListener listener) {
    if (listener != null) {
      View actionBar = null;
      if ((context instanceof Activity)) {
        actionBar = ((Activity)context).findViewById(R.id.action_bar_container);
      }
      // Waits for a pre-draw pass in which the target view can be located
      if (actionBar != null) {
        final View viewToFinalize = actionBar;
        viewToFinalize.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {

            // The listener stays registered and repeats the lookup on every pre-draw until a
            // rectangle is found. Returning true lets each frame draw normally.
            Rect rect = updateTargetViewRect(context);
            if (rect != null) {
              // Removing a listener through a ViewTreeObserver that is no longer alive throws, so
              // the check guards the removal.
              if (viewToFinalize.getViewTreeObserver().isAlive()) {
                viewToFinalize.getViewTreeObserver().removeOnPreDrawListener(this);
              }

              listener.onTargetPrepared();
            }
            return true;
          }
        });
      }
    }
  }

  /**
   * Returns the stored rectangle, refreshed first when a target id is set and context is an
   * Activity; otherwise the previous value is returned.
   */
  public Rect updateTargetViewRect(Context context) {
    if (targetViewId != -1) {
      if (context instanceof Activity) {
        final Activity activity = (Activity)context;
        View v = activity.findViewById(targetViewId);
        if (v != null) {
          int[] loc = new int[2];
          v.getLocationInWindow(loc);
          // Example: a view at window position (40, 300) with a 60 px status bar gives a top-left
          // of (40, 240).
          int targetY = loc[1] - DeviceUtil.getStatusBarHeight(v);
          int targetX = loc[0];

          // Shifts by half the padding difference, e.g. paddingLeft 20 and paddingRight 0 moves x
          // right by 10.
          targetX = targetX + (v.getPaddingLeft() - v.getPaddingRight()) / 2;
          targetY = targetY + (v.getPaddingTop() - v.getPaddingBottom()) / 2;

          targetViewRect = new Rect(targetX, targetY, targetX + v.getWidth(), targetY + v.getHeight());
        }
        else {
          targetViewRect = null;
        }
      }
    }

    return targetViewRect;
  }
}
