/*
 * Extends a table row with two Gson-exposed fields: the optional switch setting and the key of the
 * constant used for the subtitle.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

/**
 * A settings row: a table row that may carry a switchable setting, and whose subtitle may come from
 * the app constant named by sapPropertyKey.
 */
public class SettingsRow extends TableRow {
  @Expose
  public BooleanSetting setting;

  @Expose
  public String sapPropertyKey;
}
