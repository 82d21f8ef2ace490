/*
 * Shows the settings list for a SettingsHandler. It attaches the adapter once content is
 * initialized, toggles switch rows on tap and uploads changed notification settings when the
 * screen pauses. The handler passed to the constructor supplies the rows and the shared
 * itemsEnabled flag.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

public class SettingsFragment extends HandlerListFragment {
  private SettingsHandler settingsHandler = null;
  private SettingsAdapter<SettingsRow> adapter;

  /**
   * Leaves settingsHandler null, so onPause skips the upload.
   */
  public SettingsFragment() {
    super();
  }

  @SuppressLint("ValidFragment")
  public SettingsFragment(NavigationHandler h) {
    super(h);

    settingsHandler = (SettingsHandler)h;
  }

  /**
   * Removes dividers for the whole list as soon as any master row is found.
   */
  protected void hideMasterDivider() {
    if (settingsHandler.tableRows != null) {
      for (SettingsRow row : settingsHandler.tableRows) {
        if (row.setting != null) {
          if (row.setting.featureType == BooleanSetting.FeatureType.MASTER) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
            break;
          }
        }
      }
    }
  }

  protected void setupAdapter() {
    if (settingsHandler.tableRows != null) {
      adapter = new SettingsAdapter<>(getActivity(), getRowLayoutResourceId(), settingsHandler);
      setListAdapter(adapter);
    }
  }

  @Override
  public int getBackgroundResourceId() {
    return R.color.plain_background;
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.settings;
  }

  @Override
  public int getRowLayoutResourceId() {
    return R.layout.settings_row;
  }

  @Override
  public void initializeContent() {
    if (handler != null) {
      setTitle(handler.getTitle());
      hideMasterDivider();
      setupAdapter();
      showContent();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    SettingsRow row = ((SettingsHandler)handler).tableRows.get(position);
    FragmentActivity activity = getActivity();

    // A row that carries a navigation handler opens it instead of toggling.
    if (row.getHandler() instanceof NavigationHandler) {
      ((NavigationHandler)row.getHandler()).navigate(activity);
    } else if (row.setting != null) {
      // This only flips the switch; the adapter's change listener then saves the value and redraws
      // if the master row changed.
      adapter.setSwitchChecked(view, !row.setting.getValue());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (settingsHandler != null) {
      // Sends channel settings only if they differ from the last baseline.
      settingsHandler.uploadSettings();
    }
  }
}
