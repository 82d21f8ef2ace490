/*
 * Renders each SettingsRow in the handler's tableRows as a list item, adding a switch for rows
 * that carry a BooleanSetting. The handler's itemsEnabled flag drives the look: when it is false,
 * non-master rows are dimmed and their switches stop taking clicks. Flipping the master switch
 * saves its value, updates itemsEnabled and redraws every row. Flipping any other storable switch
 * saves only that setting.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cache.LocalCache;

import java.util.List;

public class SettingsAdapter<T> extends ArrayAdapter<T> {
  private SettingsHandler settingsHandler = null;
  private Context context = null;

  public SettingsAdapter(Context context, int textViewResourceId, SettingsHandler settingsHandler) {
    // Backed by the handler's own list, so the master row that the handler inserts shows up here
    // too.
    super(context, textViewResourceId, (List<T>) settingsHandler.tableRows);
    this.context = context;
    this.settingsHandler = settingsHandler;
  }

  private void bindRowText(final SettingsRow row, View rowView) {
    // On/Off support for master setting row.
    if (row.setting != null &&
        row.setting.featureType == BooleanSetting.FeatureType.MASTER) {
      // The master row's name is rewritten to the on or off string on each bind, so it tracks
      // itemsEnabled after a redraw.
      row.setName(context.getResources().getString(settingsHandler.itemsEnabled ? R.string.on : R.string.off));
    }

    // Name
    ViewUtil.setTextById(rowView, R.id.row_name, row.getName(), true);

    // Alternative
    ViewUtil.setTextById(rowView, R.id.row_alt,
      StringUtils.isNotEmpty(row.sapPropertyKey) ?
        ApplicationInstance.getCurrentInstance().getConstant(row.sapPropertyKey) : row.getAlternative(), true);
  }

  private void bindRowThumbnail(SettingsRow row, View rowView) {
    ImageView thumbnail = (ImageView)rowView.findViewById(R.id.row_thumbnail);

    if (thumbnail != null) {
      int width = thumbnail.getLayoutParams().width;
      // The image key is chosen for the thumbnail's layout width, and the cached bitmap is fetched
      // at that same width. Rows without a key hide the indicator view instead.
      String key = row.getOptimalKeyForWidth(width);

      if (key != null) {
        Bitmap bitmap = LocalCache.getCachedBitmap(key, width);
        thumbnail.setImageBitmap(bitmap);
      } else {
        rowView.findViewById(R.id.row_indicator).setVisibility(View.GONE);
      }
    }
  }

  private void addToggleSwitch(final SettingsRow row, View view) {
    if (row != null && row.setting != null) {
      ViewGroup rowViewGroup = (ViewGroup)view.findViewById(R.id.setting_control_container);
      int theme = android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar;
      // The switch is built in an AppCompat-themed context so SwitchCompat can resolve its styling
      // whatever the host context's theme is.
      ContextThemeWrapper newContext = new ContextThemeWrapper(getContext(), theme);
      SwitchCompat switchView = new SwitchCompat(newContext);

      if (rowViewGroup != null && switchView != null) {
        rowViewGroup.addView(switchView);
      }

      switchView.setFocusable(false);
      switchView.setId(R.id.toggle_switch);

      // The master switch always stays clickable, so it can turn the other rows back on.
      if (row.setting.featureType != BooleanSetting.FeatureType.MASTER) {
        switchView.setClickable(settingsHandler.itemsEnabled);
        switchView.setFocusable(!settingsHandler.itemsEnabled);
      }

      // The checked state is set before the listener is attached, so the first bind saves nothing.
      switchView.setChecked(row.setting.getValue());
      switchView.setOnCheckedChangeListener(

          new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
              // A channel without a sapId has no key, so toggling it changes neither the value nor
              // storage.
              if (row.setting.canSaveValue()) {
                row.setting.value = checked;
                row.setting.saveValue();
                if (row.setting.featureType == BooleanSetting.FeatureType.MASTER) {
                  settingsHandler.itemsEnabled = checked;
                  // Redraws all rows so dimming, clickability and the master on/off label follow
                  // the new state.
                  notifyDataSetChanged();
                }
              }
            }
          }

          );
    }
  }

  public void setSwitchChecked(View rowView, boolean checked) {
    SwitchCompat switchView = (SwitchCompat)rowView.findViewById(R.id.toggle_switch);
    if (switchView != null) {
      switchView.setChecked(checked);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SettingsRow row = settingsHandler.tableRows.get(position);

    if (row == null) {
      row = new SettingsRow();
    }

    int layoutResourceId = (row != null && row.setting != null) ?
        R.layout.settings_toggle_row : R.layout.settings_row;
    // A new view is inflated on every call; convertView is not reused.
    View rowView = ViewUtil.inflateLayout(layoutResourceId, null, getContext());

    if (row.setting != null) {
      if (row.setting.featureType != BooleanSetting.FeatureType.MASTER){
        float alpha = ((settingsHandler.itemsEnabled) ? 1f : 0.25f);
        ViewUtil.setViewAlpha(rowView, alpha);
      } else {
        rowView.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.settings_row_master_background));
      }
    }

    bindRowText(row, rowView);
    bindRowThumbnail(row, rowView);
    addToggleSwitch(row, rowView);

    return rowView;
  }
}
