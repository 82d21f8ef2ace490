/*
 * Holds the parsed settings rows, plus the itemsEnabled flag that mirrors the master notification
 * switch, and turns the channel toggles into an upload. After the base class parses the JSON,
 * saved values are overlaid on every row and a baseline payload is captured once. A master row is
 * then put first when any channel row exists. The fragment and adapter read and change these rows
 * and itemsEnabled directly, and on pause the fragment calls uploadSettings, which compares the
 * current payload with the baseline.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

public class SettingsHandler extends NavigationHandler {
  @Expose
  @SerializedName("items")
  public List<SettingsRow> tableRows;

  /**
   * True until the saved master value is read.
   */
  public boolean itemsEnabled = true;

  private String initialSettingStatesJson;

  protected SettingsFragment fragment = null;

  public SettingsHandler() {
    this.type = HandlerType.Settings;
  }

  private void applySavedSettings() {
    if (tableRows != null) {
      for (SettingsRow row: tableRows) {
        if (row.setting != null) {
          row.setting.applySavedValue();
        }
      }
      // Only the first parse sets the baseline, with itemsEnabled already following the saved
      // master value.
      if (initialSettingStatesJson == null) {
        itemsEnabled = notificationsEnabled();
        initialSettingStatesJson = getSettingStatesJson();
      }
    }
  }

  public static Gson getGson() {
    return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
      .registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
      .serializeNulls()
      .create();
  }

  /**
   * The master value comes from storage under setting_MASTER and is true when nothing has been
   * saved.
   */
  public static BooleanSetting getMasterSetting() {
    BooleanSetting setting = new BooleanSetting();
    setting.featureType = BooleanSetting.FeatureType.MASTER;
    setting.defaultValue = true;
    setting.applySavedValue();
    return setting;
  }

  private String getSettingStatesJson() {
    return (tableRows != null) ? new ChannelSubscription(tableRows, itemsEnabled).toJson() : null;
  }

  public static boolean notificationsEnabled() {
    BooleanSetting masterSetting = getMasterSetting();
    return masterSetting.getValue();
  }

  @Override
  public HandlerFragment getFragment() {
    if (fragment == null) {
      fragment = new SettingsFragment(this);
    }

    return fragment;
  }

  protected boolean needsMasterSettingRow() {
    boolean needsMaster = false;
    for (SettingsRow row : tableRows) {
      if (row.setting != null) {
        if (row.setting.featureType == BooleanSetting.FeatureType.NOTIFICATIONS_CHANNEL) {
          needsMaster = true;
          break;
        }
      }
    }
    return needsMaster;
  }

  @Override
  public boolean parseJson(String json) {
    boolean result = super.parseJson(json);

    if (result) {
      applySavedSettings();

      // Add master notification setting row
      if (needsMasterSettingRow()) {
        // Put at index 0 so the adapter shows it first.
        tableRows.add(0, setupMasterSettingRow());
      }
    }

    return result;
  }

  protected SettingsRow setupMasterSettingRow() {
    SettingsRow row = new SettingsRow();
    row.setting = getMasterSetting();
    // Copies the master switch state into itemsEnabled as the row is created.
    itemsEnabled = row.setting.getValue();
    return row;
  }

  public void uploadSettings() {
    String settingStatesJson = getSettingStatesJson();
    // Compares hash codes, counting a missing payload as 0. When they differ, the new payload
    // becomes the baseline and is queued for the settings URL, and then the queue is sent.
    if ((settingStatesJson != null ? settingStatesJson.hashCode() : 0) !=
        (initialSettingStatesJson != null ? initialSettingStatesJson.hashCode() : 0)) {
      initialSettingStatesJson = settingStatesJson;
      String url = LanmetraApi.getInstance().getSettingsUrl();
      if (url != null) {
        AsyncDataUploader.queue(url, settingStatesJson, "NotificationSettings", 3);
        AsyncDataUploader.transmitQueuedItems();
      }
    }
  }
}
