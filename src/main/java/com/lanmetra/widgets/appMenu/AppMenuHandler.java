/*
 * Menu model: Gson fills rows from the "items" field, and the constructor sets the inherited feed
 * cache key to "app_menu".
 */
package com.lanmetra.widgets.appMenu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;

public class AppMenuHandler extends ActionHandler {

    private static final String KEY_APP_MENU = "app_menu";

    @Expose
    @SerializedName("items")
    public ArrayList<TableRow> rows;

    public AppMenuHandler() {
        feedCacheKey = KEY_APP_MENU;
    }

}
