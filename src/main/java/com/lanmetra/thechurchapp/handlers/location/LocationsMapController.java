package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.appMenu.AppMenuController;
import com.lanmetra.widgets.map.HandlerContentView;
import com.lanmetra.widgets.map.MapCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The map with a sortable list drawer and a popup for the selected location. It is registered for
 * location updates at construction.
 */
public class LocationsMapController extends HandlerContentView implements AdapterView.OnItemClickListener, LocationUtil.LocationCallback, MapCallbacks.SelectionListener {

    // region Private Members

    private LocationsHandler handler = null;
    private LocationAdapter adapter = null;
    private View contentView = null;

    // endregion

    // region Constructor

    public LocationsMapController(LocationsHandler handler, Context context) {
        super(context);
        this.handler = handler;
        // Asks for a fix; onLocationFound then re-sorts the list once one arrives.
        LocationUtil.getInstance().getLocation(this);
    }

    // endregion

    // region Given the map element index, pass the map areas outside the popup

    private void setExclusionRects(int elementIndex) {
        // The excluded rects are map areas not covered by the popup: below it, and in landscape
        // also to its right.
        int mapWidth = mapView.getWidth();
        int mapHeight = mapView.getHeight();
        View locationPopup = contentView.findViewById(R.id.locationPopup);

        ArrayList<Rect> excls = new ArrayList<Rect>();

        // Exclude the area below the popup
        excls.add(new Rect(0, locationPopup.getBottom(), mapWidth, mapHeight));

        // In landscape mode, exclude to the right of the popup as well
        if (mapWidth > mapHeight) {
            excls.add(new Rect(locationPopup.getRight(), 0, mapWidth, mapHeight));
        }

        mapView.setExclusionRects(elementIndex, excls);
    }

    // endregion

    // region Private Methods

    private void setupDrawer() {

        final DrawerLayout drawer = (DrawerLayout) contentView.findViewById(R.id.drawer);
        final View btnDrawerMenu = contentView.findViewById(R.id.drawerMenuButton);
        if (drawer != null && btnDrawerMenu != null) {

            // Set up the drawer
            drawer.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            drawer.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);

            // Lock the nav menu when the table menu is open
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    AppMenuController.setDrawerLocked(context, false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    AppMenuController.setDrawerLocked(context, true);
                }
            });

            // If the drawer is open, lock the nav menu
            boolean isOpen = drawer.isDrawerOpen(Gravity.RIGHT);
            if (isOpen) {
                AppMenuController.setDrawerLocked(context, true);
            }

            // Set up the menu button to open the drawer
            btnDrawerMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.openDrawer(Gravity.RIGHT);
                }
            });
        }

        // Runs even when the drawer or button is missing, passing a possibly null view.
        ViewUtil.fadeVisibility(btnDrawerMenu, true, context);
    }

    // endregion

    // region Overrides

    // region HandlerContentView

    @Override
    public void initMapContent() {
        Log.d("LocationsMapController", "Initializing map content");

        List<Location> locations = handler.getLocations();

        if (locations != null && locations.size() > 0) {

            // Hide the loading spinner
            ViewUtil.fadeVisibility(contentView.findViewById(R.id.loading_spinner), false, context);

            // Set the opacity on the popup
            View popupContainer = contentView.findViewById(R.id.locationPopup);
            if (popupContainer != null) {
                // 240 of 255, so the popup is slightly see-through.
                popupContainer.getBackground().setAlpha(240);
            }

            // Get the list view
            ListView list = getListView();

            // Sort the locations
            handler.sortLocations();

            // Create the adapter
            adapter = new LocationAdapter(context, R.layout.location_item, locations);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);

            // Set up the drawer
            setupDrawer();

            // Set the locations
            mapView.setLocationPins(locations);

            // Set the initial position
            if (savedMapState == null) {
                mapView.showAllPins();
            }
        } else {
            showEmptyState();
        }
    }

    /**
     * Called by the list item click listener and the map selection listener
     */
    public void selectLocation(int position) {
        ListView list = getListView();
        // Only one item is checked at a time; a negative position clears the selection and hides
        // the popup.
        int currentSelection = list.getCheckedItemPosition();

        // If there is currently a selection, deselect it
        if (currentSelection >= 0) {
            list.setItemChecked(currentSelection, false);
        }

        // If we have a valid selection, select it
        if (position >= 0) {
            list.setItemChecked(position, true);
        }

        // Get the popup view
        View popup = contentView.findViewById(R.id.locationPopup);
        // The tag records which index the popup click opens.
        popup.setTag(position);

        // If we are selecting a location, show the popup
        if (position >= 0) {
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    handler.navigateToLocationDetail(index, context);
                }
            });

            // Get the location at the current index
            Location location = (Location) handler.getLocations().get(position);

            // Set the initial visibility to Invisible so we can fade it in after setting the content
            popup.setVisibility(View.INVISIBLE);

            // Set the content of the popup
            adapter.getView(position, popup, null);

            popup.requestLayout();

            // Fade in the location popup
            ViewUtil.fadeVisibility(popup, true, context);

            // Pass the map areas outside the popup
            setExclusionRects(position);

            // Otherwise, hide the popup and clear the click listener
        } else {
            popup.setOnClickListener(null);

            // If the popup is currently visible, hide it
            if (popup.getVisibility() != View.INVISIBLE) {
                ViewUtil.fadeVisibility(popup, false, context);
            }
        }
    }

    // endregion

    // region LocationUtil.LocationCallback

    @Override
    public void onLocationFound(android.location.Location location) {
        // Remember the selected location so it can be selected again at its new index
        Object selected = null;
        if (adapter != null) {
            int checked = getListView().getCheckedItemPosition();
            if (checked >= 0) {
                selected = handler.getLocations().get(checked);
            }
        }

        // Sort the locations
        handler.sortLocations();

        // Update the locations and the map pins
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            mapView.setLocationPins(handler.getLocations());
            if (selected != null) {
                selectLocation(handler.getLocations().indexOf(selected));
            }
        }
    }

    // endregion

    // region MapCallbacks.SelectionListener

    @Override
    public void onSelectionChanged(int position) {
        selectLocation(position);
    }

    // endregion

    // region View

    @Override
    public View createContentView() {

        contentView = ViewUtil.inflateLayout(R.layout.locations_map, null, context);
        // The layout must be inflated first; the map is then placed under the other content at
        // index 0.
        super.createMapView();

        // Enable clicks
        mapView.setClickable(true);

        // Set the location selection callback
        mapView.setOnSelectionChangedListener(this);

        // Set the map to the background
        ViewGroup contentContainer = (ViewGroup) contentView.findViewById(R.id.contentContainer);
        contentContainer.addView(mapView, 0);

        return contentView;
    }

    // endregion

    // region ListView

    public ListView getListView() {
        return (ListView) contentView.findViewById(android.R.id.list);
    }

    // endregion

    // region Overrides

    // region HandlerContentView

    @Override
    public void release() {
        super.release();
        // Clears references so a released view holds no list or layout; a late location callback
        // then does nothing because the adapter is null.
        adapter = null;
        contentView = null;
    }

    // endregion

    // endregion

    // region AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

        // Display the location popup
        selectLocation(index);

        // Center the position on this location
        mapView.centerOnLocation(index);

        // Hide the drawer
        DrawerLayout drawer = (DrawerLayout) contentView.findViewById(R.id.drawer);
        if (drawer != null) {
            drawer.closeDrawer(Gravity.RIGHT);
        }
    }

    // endregion

}
