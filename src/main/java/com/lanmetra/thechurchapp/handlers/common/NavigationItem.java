package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.Serializable;
import java.net.URL;

/**
 * Represents an item (usually a list item, navigation menu) that can be clicked, and is associated with a destination.
 * 
 */
public class NavigationItem implements Serializable {
    /** The name. */
    @Expose
    @SerializedName(value="title")
    public String name;
    
    /** The uri. */
    public Uri uri;
    
    /** The icon. */
    public String icon;
    
    /** The handler name. */
    public String handlerName;
    
    /** The priority name. */
    private String priorityName;
    
    /** The images. */
    @Expose
    public ImageSet images;
    
    /** The subtitle. */
    @Expose
    public String subtitle;
    
    /** The handler. */
    @Expose
    @SerializedName(value="actions")
    protected ActionHandler handler;
    
    /** Whether the nav item is a button. */
    private boolean isButton;
    
    /**
     * Instantiates a new navigation item.
     */
    public NavigationItem() { }
    
    /**
     * Instantiates a new navigation item with the given handler.
     *
     * @param handler the handler
     */
    public NavigationItem(NavigationHandler handler) {
        this.handler = handler;
        this.isButton = false;
    }
    
    /**
     * Instantiates a new navigation item, specifying whether or not the item is a button.
     * 
     * @param isButton the is button
     */
    public NavigationItem(boolean isButton) {
        this.handler = new NavigationHandler();
        this.isButton = isButton;
    }

    /**
     * Creates the navigation item.
     *
     * @param resource the resource
     * @param handlerName the handler name
     * @param feedUri the feed uri
     * @return the navigation item
     */
    public static NavigationItem createNavigationItem(int resource, String handlerName, URL feedUri) {
        // Built as a button, so getNavigationHandler will force its handler external.
        NavigationItem navItem = new NavigationItem(true);
        navItem.setName(TheChurchApp.getInstance().getResources().getString(resource));
        navItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, feedUri));
        return navItem;
    }
    
    /**
     * Copy the navigation item.
     * 
     * @return the new copy of the navigation item.
     */
    public NavigationItem copy() {
        // Shallow copy: the handler instance is shared, and uri, images, subtitle and handlerName
        // are not carried over.
        NavigationItem item = new NavigationItem(isButton);
        item.name = name;
        item.priorityName = priorityName;
        item.icon = icon;
        item.handler = handler;
        item.isButton = isButton;
        return item;
    }

    /**
     * Returns the default handler for the navigation item.
     * 
     * @return the default handler
     */
    public NavigationHandler getDefaultHandler() {
        // The cast throws ClassCastException if handler was set to an ActionHandler that is not a
        // NavigationHandler.
        NavigationHandler navHandler = (NavigationHandler)handler;
        if (isButton() && handler != null) {
            // Mutates the stored handler in place, so every later call sees the forced-external
            // handler.
            navHandler.forceExternal();
        }
        return navHandler;
    }
    
    /**
     * Returns the name of the navigation item.
     * 
     * @return The name of the navigation item.
     */
    public String getName() {
        return this.priorityName != null ? this.priorityName : this.name;
    }
    
    /**
     * Gets the handler.
     * 
     * @return the ActionHandler currently stored in the item.
     */
    public NavigationHandler getNavigationHandler() {
        // Goes through getDefaultHandler, so button items force the handler external on every
        // read.
        return getDefaultHandler();
    }
    
    /**
     * Items whose handler points to the iTunes store are hidden.
     * 
     * @return true, if navigation item should be hidden in the UI
     */
    public boolean hideItem() {
        // Substring match, so any URI containing that host text hides the item.
        return handler != null && handler.feedUri != null && handler.feedUri.toString().contains("itunes.apple.com");
    }
    
    /**
     * Query method to indicate if the navigation item is a button. This normally causes the nav item's handler to be exclusively external.
     * 
     * @return true, if nav item is a button
     */
    public boolean isButton() {
        return this.isButton;
    }
    
    /**
     * Reuses the navigation item by resetting the name, icon and handler.
     */
    public void reuse() {
        // isButton, uri, images and subtitle keep their old values.
        this.name = null;
        this.priorityName = null;
        this.icon = null;
        this.handler = new NavigationHandler();
    }
    
    /**
     * Sets the name of the navigation item.
     * 
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Sets the handler.
     * 
     * @param handler the new navigation handler
     */
    public void setNavigationHandler(NavigationHandler handler) {
        this.handler = handler;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }
}
