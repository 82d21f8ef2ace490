/*
 * Holds the content of the More screen: title, description, link URLs, banner URLs and two groups
 * of navigation buttons. MoreParser fills these fields and MoreFragment reads them. The button
 * groups are created on the first add, banner URLs fall back to a banner-style header, and the
 * fragment is built once and then reused.
 */
package com.lanmetra.thechurchapp.handlers.more;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

public class MoreHandler extends NavigationHandler {

    /*
     * Public Fields
     */

    public URL mapUrl;
    public URL giveUrl;
    public URL twitterUrl;
    public URL facebookUrl;
    /**
     * MoreParser sets this. While it is null, getBannerUrls falls back to the header.
     */
    public List<URL> bannerURLs = null;

	/*
	 * Serialized Members
	 */

    @Expose
    @SerializedName("body")
    public String description;

    @Expose
    public String title;

    /**
     * This stays null until the first addButtonItem call. MoreParser puts pre buttons in group 0
     * and post buttons in group 1, and every reader here checks for null first.
     */
    @Expose
    public ItemGroupList itemGroups;

	/*
	 * Protected Fields
	 */

    protected MoreFragment fragment;

    /*
     * Constructor
     */

    public MoreHandler() {
        super();
        type = HandlerType.MoreInfo;
    }

    /*
     * Public Methods
     */

    public List<URL> getBannerUrls() {
        // Explicit banner URLs win even when the list is empty. Otherwise a header with Banner
        // style supplies its screen-width image URLs. Anything else returns null.
        if (bannerURLs != null) {
            return bannerURLs;
        } else if (header != null && header.style == Header.HeaderStyle.Banner) {
            return header.getImageUrls(ImageSet.TARGET_WIDTH_SCREEN);
        } else {
            return null;
        }
    }

    /**
     * The group list is created on first use, so callers can add an item without setting it up.
     */
    public void addButtonItem(int group, NavigationItem item) {
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }

        itemGroups.addItem(group, item);
    }

    /**
     * MoreParser uses this indexed form for its default buttons, giving them indexes from 0 upward
     * in group 0.
     */
    public void addButtonItem(int group, int index, NavigationItem item) {
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }

        itemGroups.addItem(group, index, item);
    }

    public boolean hasDescription() {
        return StringUtils.hasText(description);
    }

    /**
     * Returns null, not an empty list, when no button has been added yet.
     */
    public List<NavigationItem> getButtons(int group) {
        return itemGroups != null ? itemGroups.getItems(group) : null;
    }

    public boolean hasButtons(int group) {
        return itemGroups != null && itemGroups.hasItems(group);
    }

    public boolean hasButtons() {
        return itemGroups != null && itemGroups.hasItems();
    }

	/*
	 * Overridable Methods
	 */

    @Override
    public HandlerFragment getFragment() {
        // The fragment is built on the first request and cached, so every later call returns the
        // same MoreFragment bound to this handler.
        if (fragment == null) {
            fragment = new MoreFragment(this);
        }

        return fragment;
    }

	/*
	 * Overrides
	 */

    @Override
    public ContentParser getParser() {
        // A new parser is returned on each call, because MoreParser keeps its pending handler name
        // and link in instance fields.
        return new MoreParser();
    }

}
