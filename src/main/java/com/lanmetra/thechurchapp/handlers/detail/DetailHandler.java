/*
 * Holds the parsed content of a generic detail screen (title, subtitle, images, body text, grouped
 * navigation buttons and action-sheet sharing data) in fields that Gson fills through the Expose
 * and SerializedName annotations. Buttons are kept per group id in an item group list that is
 * created on the first add. The query methods treat a missing list as having no buttons.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

/**
 * Handler for generic detail view
 *
 */
public class DetailHandler extends FragmentCompatNavigationHandler {
    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public ImageSet images;
    @Expose
    @SerializedName("body")
    public String description;
    @Expose
    public ItemGroupList itemGroups;
    public com.lanmetra.thechurchapp.handlers.sharing.SharingData sharing;
    /**
     * Read from the "actionSheet" key but left out when this handler is serialized; the
     * constructor replaces the null initializer with an empty instance.
     */
    @Expose(serialize = false)
    @SerializedName("actionSheet")
    public SharingData sharingData = null;
    /**
     * Cached fragment: MediaDetailHandler.getFragment creates it once and returns the same
     * instance afterwards.
     */
    protected HandlerFragment fragment = null;

    public DetailHandler() {
        sharingData = new SharingData();
    }

    /**
     * Creates the group list lazily, so a handler without buttons keeps itemGroups null, which the
     * has and get methods report as no buttons.
     */
    public void addButtonItem(int itemGroupId, int priority, NavigationItem button) {
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }
        itemGroups.addItem(itemGroupId, priority, button);
    }

    public void addButtonItem(int itemGroupId, NavigationItem button) {
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }
        itemGroups.addItem(itemGroupId, button);
    }

    /**
     * Returns null, not an empty list, when no button has ever been added.
     */
    public List<NavigationItem> getButtons(int itemGroupId) {
        return (itemGroups != null) ? itemGroups.getItems(itemGroupId) : null;
    }

    public String getHeaderTitle() {
        return (header != null) ? header.title : null;
    }

    /**
     * Prefers the base handler's title and falls back to the parsed title field only when
     * StringUtils reports that title as empty.
     */
    @Override
    public String getTitle() {
        String t = super.getTitle();
        return (!StringUtils.isNotEmpty(t)) ? title : t;
    }

    public boolean hasActionSheetData() {
        return (sharingData != null && sharingData.hasContent());
    }

    public boolean hasButtons() {
        return (itemGroups != null && itemGroups.hasItems());
    }

    public boolean hasButtons(int itemGroupId) {
        return (itemGroups != null && itemGroups.hasItems(itemGroupId));
    }
}
