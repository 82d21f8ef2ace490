/*
 * Owns a screen's content view and the map inside it. It builds the view lazily and keeps the
 * map's lifecycle in step with the host. When data arrives it runs populate, initMapContent and
 * onPopulated in that order; on failure or empty data it lays an error panel over the content. The
 * resumed flag lets a map built after onResume be resumed at once. release hands the old map's
 * camera to the next createMapView, so a rebuilt view starts where the old one was.
 */
package com.lanmetra.widgets.map;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

/**
 * Content of a handler screen that may hold a map, shown by a map fragment or by HandlerActivity. It serves both
 * styles of subclass: createView/populate/setupMap/initializeMap, and createContentView/initMapContent/createMapView.
 * The view is built once by getView and kept until release; the map's lifecycle is forwarded to it.
 */
public class HandlerContentView {

    protected Context context;
    /**
     * Null until getView builds it, and null again after release; getView's cache check depends on
     * this.
     */
    protected View contentView = null;
    protected MapWidget mapView = null;
    /** The host's saved state when it was re-created (null on a first start); handed to the map's onCreate. */
    protected Bundle savedMapState = null;

    /** The camera of a released map, so that the next map built here starts where the last one was. */
    private MapViewOptions retainedMapOptions = null;
    /**
     * Follows the host between onResume and onPause, so a map created in that window is resumed
     * immediately.
     */
    private boolean resumed = false;

    public HandlerContentView(Context context) {
        this.context = context;
    }

    /** A new host (e.g. a re-created activity) drops the views built for the old one; getView builds them again. */
    public void setContext(Context context) {
        release();
        this.context = context;
    }

    public View getView() {
        // Subclasses override createView or createContentView. In either case the result is built
        // once and reused until release clears it.
        if (contentView == null)
            contentView = createView();
        return contentView;
    }

    public View createView() {
        return createContentView();
    }

    /** By default the content is the map alone. */
    public View createContentView() {
        createMapView();
        return mapView;
    }

    /** Called once the handler has data: fills the views. */
    public void populate() {
    }

    /** Called once the handler has data, after populate: puts the data on the map. */
    public void initMapContent() {
    }

    /** Called when populate and initMapContent are done. */
    public void onPopulated() {
    }

    /**
     * Map content goes on after the views are filled, and onPopulated runs only after both are
     * done.
     */
    public void onLoadSuccess() {
        populate();
        initMapContent();
        onPopulated();
    }

    public void onLoadFailure() {
        showMessage(R.string.error_default_text);
    }

    public void showEmptyState() {
        showMessage(R.string.error_content_is_unavailable);
    }

    /** Hides the spinner and the map and lays the error panel over the content. */
    private void showMessage(int textId) {
        // Before getView has run there is nothing to cover, so the message is dropped.
        if (contentView == null)
            return;
        ViewUtil.setViewVisible(contentView.findViewById(R.id.loading_spinner), false);
        if (mapView != null)
            mapView.setVisibility(View.GONE);
        // Only ViewGroup content can hold the panel. It is added as the last child with
        // MATCH_PARENT, so it fills the content and draws above the other children.
        if (contentView instanceof ViewGroup) {
            View error = ViewUtil.inflateLayout(R.layout.error, null, context);
            ErrorFragment.showErrorContent(error, 0, R.string.error_default_title, textId);
            ((ViewGroup) contentView).addView(error, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void initializeMap() {
        setupMap(new MapViewOptions());
    }

    public void setupMap(MapViewOptions options) {
        createMapView(options);
    }

    public void createMapView() {
        createMapView(new MapViewOptions());
    }

    public void createMapView(MapViewOptions options) {
        // A retained camera takes priority over the caller's options, except for interactive,
        // which still comes from the caller. It is used once and then cleared.
        if (retainedMapOptions != null) {
            retainedMapOptions.interactive = options.interactive;
            options = retainedMapOptions;
            retainedMapOptions = null;
        }
        // A caller's own pin is kept; otherwise the app's default pin drawable is used.
        if (options.pin == null)
            options.pin = ContextCompat.getDrawable(context, R.drawable.map_pin);
        // The my-location layer needs a location permission; without one the map shows no device position.
        options.myLocationEnabled &= TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || TheChurchApp.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        mapView = new MapWidget(context, options);
        MapView map = mapView.getMapView();
        // getMapView is null when there is no map provider, and then no lifecycle calls are made.
        // onCreate receives the host's saved state.
        if (map != null) {
            map.onCreate(savedMapState);
            if (resumed)
                map.onResume();
        }
    }

    public void onResume() {
        resumed = true;
        MapView map = (mapView != null) ? mapView.getMapView() : null;
        if (map != null)
            map.onResume();
    }

    public void onPause() {
        resumed = false;
        MapView map = (mapView != null) ? mapView.getMapView() : null;
        if (map != null)
            map.onPause();
    }

    /** Ends the map (keeping its camera for the next one) and drops the views; getView builds them again. */
    public void release() {
        MapView map = (mapView != null) ? mapView.getMapView() : null;
        if (map != null) {
            // The camera is read before onDestroy ends the map.
            retainedMapOptions = mapView.getRetainedMapViewOptions();
            map.onDestroy();
        }
        // Detaching the widget lets a rebuilt content view take a new map while the old widget is
        // out of the view tree.
        if (mapView != null && mapView.getParent() instanceof ViewGroup)
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        contentView = null;
    }

    /**
     * Does the same as release, and the retained camera stays in this object.
     */
    public void destroy() {
        release();
    }
}
