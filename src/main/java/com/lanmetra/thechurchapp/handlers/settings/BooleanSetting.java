/*
 * Models one on/off setting that is parsed from settings JSON with the shared Gson, keeps the
 * user's choice in the app's SharedPreferences as JSON, and reports an effective value. Callers
 * overlay the stored choice with applySavedValue after parsing, read getValue for display, and
 * call saveValue after a change. canSaveValue reports whether a storage key exists at all.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

public class BooleanSetting {
  public enum FeatureType {
    @SerializedName("none")
    NONE,
    @SerializedName("geofencing")
    GEOFENCING,
    @SerializedName("master")
    MASTER,
    @SerializedName("notifications_channel")
    NOTIFICATIONS_CHANNEL,
    @SerializedName("unknown")
    UNKNOWN
  }

  /**
   * Read from incoming JSON but never written out, so stored and uploaded JSON carry only feature,
   * sapid and value.
   */
  @Expose(serialize = false)
  public Boolean defaultValue;
  @Expose
  @SerializedName("feature")
  public FeatureType featureType;
  @Expose
  @SerializedName("sapid")
  public String sapId;
  @Expose
  public Boolean value;

  private String sharedPreferenceId = null;

  public static BooleanSetting fromJson(String json) {
    return SettingsHandler.getGson().fromJson(json, BooleanSetting.class);
  }

  /**
   * Builds the key from the enum constant name, not its serialized name: GEOFENCING gives
   * setting_GEOFENCING, and a channel with sapId abc gives setting_NOTIFICATIONS_CHANNEL_abc. A
   * channel without a sapId gets null, so it cannot be stored, and the key is recomputed on every
   * call.
   */
  private String getSharedPreferenceId() {
    if (sharedPreferenceId == null) {
      switch (this.featureType) {
        case NOTIFICATIONS_CHANNEL:
          if (sapId != null) {
            sharedPreferenceId = String.format("setting_%s_%s", this.featureType.name(), sapId);
          }
          break;
        default:
          sharedPreferenceId = String.format("setting_%s", this.featureType.name());
      }
    }
    return sharedPreferenceId;
  }

  public void applySavedValue() {
    SharedPreferences prefs = TheChurchApp.getAppPreferences();
    if (getSharedPreferenceId() != null && prefs.contains(getSharedPreferenceId())) {
      // Only the stored value is taken; this instance keeps its own feature, sapId and default.
      value = fromJson(prefs.getString(getSharedPreferenceId(), null)).value;
    }
  }

  public boolean canSaveValue() {
    return getSharedPreferenceId() != null;
  }

  public BooleanSetting copy() {
    BooleanSetting setting = new BooleanSetting();
    setting.featureType = this.featureType;
    setting.sapId = this.sapId;
    setting.defaultValue = this.defaultValue;
    setting.value = this.value;
    return setting;
  }

  public boolean getValue() {
    // An unset value with an unset default gives false.
    return (value != null) ? value : (defaultValue != null) ? defaultValue : false;
  }

  public void saveValue() {
    SharedPreferences.Editor editor = TheChurchApp.getAppPreferences().edit();
    editor.putString(getSharedPreferenceId(), toJson());
    editor.commit();
  }

  public String toJson() {
    return SettingsHandler.getGson().toJson(this);
  }
}
