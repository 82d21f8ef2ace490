/*
 * Builds the notification-channel payload that SettingsHandler uploads and keeps as its change
 * baseline, copying each eligible channel setting with the master switch folded into its value.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ChannelSubscription {
  @Expose
  List<BooleanSetting> settings = new ArrayList<>();

  public ChannelSubscription(List<SettingsRow> tableRows, boolean itemsEnabled) {
    BooleanSetting masterSetting = SettingsHandler.getMasterSetting();
    for (SettingsRow row : tableRows) {
      if (row.setting != null) {
        if (row.setting.featureType == BooleanSetting.FeatureType.NOTIFICATIONS_CHANNEL) {
          // A channel is included only if it has a sapId and either its own stored value or a
          // stored master value. With itemsEnabled false, every included value becomes false.
          if (row.setting.sapId != null && (row.setting.value != null || masterSetting.value != null)) {
            BooleanSetting setting = row.setting.copy();
            if (setting.value == null) {
              setting.value = new Boolean(setting.defaultValue != null && setting.defaultValue == true && itemsEnabled == true);
            } else {
              setting.value = setting.value & itemsEnabled;
            }
            settings.add(setting);
          }
        }
      }
    }
  }

  public String toJson() {
    String json = null;
    // An empty list gives null rather than an empty object.
    if (!settings.isEmpty()) {
      json = SettingsHandler.getGson().toJson(this);
    }
    return json;
  }
}
