/*
 * Represents the home screen as a NavigationHandler. Gson fills its navigation items from the JSON
 * field items, and getParser supplies a StructureParser. hasData returns true unconditionally,
 * while hasContent reports whether any items were actually loaded. Navigating to it builds an
 * intent for MainActivity that carries the primary instance's app key.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.util.List;

/**
 * A special {@link NavigationHandler} representing the home screen of the app.
 */
public class ApplicationStructure extends NavigationHandler
{
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    @Expose
    @SerializedName("items")
    public List<NavigationItem> navigationItems;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public ApplicationStructure()
    {
        // Type and name are fixed in the constructor, so every instance identifies as the home
        // handler.
        type = HandlerType.Home;
        handlerName = "home";
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes
        // activities above it rather than stacking a new one. NEW_TASK lets the intent start from
        // a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("appKey", ApplicationInstance.getPrimaryInstance().getAppKey());

        return intent;
    }

    @Override
    public boolean hasData()
    {
        return true;
    }

    @Override
    public ContentParser getParser()
    {
        return new StructureParser();
    }

    /**
     * Indicates whether structure items were loaded.
     *
     * @return True if there is at least one structure item, false otherwise.
     */
    public boolean hasContent()
    {
        // A null list, where nothing was deserialized, and an empty list both give false.
        return this.navigationItems != null && this.navigationItems.size() > 0;
    }
}
