/*
 * Keeps the trigger items loaded from JSON and runs at most one of them. Callers pick a pending
 * item with setPending (or its aliases bindView and handleTrigger) for a key and view id;
 * showPending then makes it the current item and executes it. Shown state is stored in private
 * preferences under "hasShot" plus the showcase id, and findPendingItem skips items marked that
 * way. currentItem is never cleared in this class, so one manager executes a single item.
 */
package com.lanmetra.util.trigger;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Manages various trigger items such as showcases.
 */
public class TriggerManager {

  /**
   * Item already executed; while set, showPending does nothing.
   */
  private TriggerItem currentItem = null;

  /**
   * Item chosen by setPending; the first match is kept and later calls are ignored.
   */
  private TriggerItem pendingItem = null;

  private ArrayList<TriggerItem> items = null;

  private SharedPreferences getPreferences() {
    return TheChurchApp.getAppContext().getSharedPreferences("showcase_internal", Context.MODE_PRIVATE);
  }

  /**
   * Returns the first item in list order whose key matches by reference and that is not marked
   * shown, or null when none matches, including when the list is empty.
   */
  private TriggerItem findPendingItem(TriggerKey triggerKey) {
    TriggerItem foundItem = null;
    for (TriggerItem triggerItem : items) {
      if (triggerItem.triggerKey == triggerKey) {
        if (!wasShown(triggerItem)) {
          foundItem = triggerItem;
          break;
        }
      }
    }

    return foundItem;
  }

  public TriggerManager() {
    items = new ArrayList<TriggerItem>();
  }

  /**
   * No-op when context is null, an item was already executed, or nothing is pending.
   */
  public void showPending(Context context) {
    if (context != null) {
      if (currentItem == null) {
        if (pendingItem != null) {
          currentItem = pendingItem;

          currentItem.execute(context);
        }
      }
    }
  }

  public void attach(Context context) { showPending(context); }

  public void markShown(TriggerItem item) {
    // apply writes the flag in the background, but wasShown sees it immediately through the same
    // preferences.
    getPreferences().edit().putBoolean("hasShot" + item.showcaseId, true).apply();
  }

  /**
   * A view id is attached only when a matching unshown item exists; otherwise pendingItem stays
   * null and a later call may try again.
   */
  public void setPending(TriggerKey triggerKey, int targetViewId) {
    if (pendingItem == null) {
      pendingItem = findPendingItem(triggerKey);
      if (pendingItem != null) {
        pendingItem.targetViewId = targetViewId;
      }
    }
  }

  public void bindView(TriggerKey triggerKey, int targetViewId) { setPending(triggerKey, targetViewId); }

  public void handleTrigger(TriggerKey triggerKey, int targetViewId) { setPending(triggerKey, targetViewId); }

  /**
   * Replaces the whole list. Gson returns null for empty input, and that case is turned into an
   * empty list. The handler factory is what lets the "actions" field deserialize into an
   * ActionHandler.
   */
  public void loadItems(String data) {
    Type arrayListType = new TypeToken<ArrayList<TriggerItem>>() {
    }.getType();
    GsonBuilder gsonBuilder = new GsonBuilder();
    // Supplies a fresh ArrayList whenever Gson needs an instance of the list type.
    gsonBuilder.registerTypeAdapter(arrayListType, new InstanceCreator() {
      @Override
      public ArrayList<TriggerItem> createInstance(Type type) {
        return createEmptyList(type);
      }
      public ArrayList<TriggerItem> createEmptyList(Type type) {
        return new ArrayList<TriggerItem>();
      }
    });
    gsonBuilder.registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY);
    Gson gson = gsonBuilder.create();
    items = gson.fromJson(data, arrayListType);
    if (items == null) {
      items = new ArrayList<TriggerItem>();
    }

  }

  public boolean wasShown(TriggerItem item) {
    boolean result = getPreferences().getBoolean("hasShot" + item.showcaseId, false);
    return result;
  }

}
