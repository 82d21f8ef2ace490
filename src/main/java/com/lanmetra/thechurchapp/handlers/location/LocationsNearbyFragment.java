/*
 * Shows the locations list in the order given by LocationsHandler.sortLocations, sorts again when
 * the device position becomes known, and passes a tapped row to the handler so it can navigate.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.LocationUtil;

public class LocationsNearbyFragment extends HandlerListFragment {

    /*
     * Constructors
     */

    public LocationsNearbyFragment() {
        super();
    }

    /**
     * The handler given here must be a LocationsHandler, because initializeContent and onItemClick
     * cast it to that type.
     */
    @SuppressLint("ValidFragment")
    public LocationsNearbyFragment(NavigationHandler handler) {
        super(handler);
    }

    /* Private Fields */

    private LocationAdapter adapter;

    /* Abstract/Virtual Methods */

    @Override
    public int getLayoutResourceId() {
        return R.layout.locations_nearby;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.location_item;
    }

    @Override
    public void initializeContent() {
        final LocationsHandler locationsHandler = (LocationsHandler) handler;
        // The list is sorted before the adapter is built, so the first list drawn is already in
        // order; the callback below sorts it again once a position is known.
        locationsHandler.sortLocations();

        adapter = new LocationAdapter(getActivity(), getRowLayoutResourceId(), locationsHandler.getLocations());
        setListAdapter(adapter);

        // re-sort once the device location is known
        LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallback() {
            @Override
            public void onLocationFound(android.location.Location location) {
                // LocationUtil calls this once it has a position. The adapter was built over
                // getLocations(), so after the new sort the list view is told to redraw.
                locationsHandler.sortLocations();
                adapter.notifyDataSetChanged();
            }
        });

        showContent();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
        LocationsHandler locationHandler = (LocationsHandler) handler;
        // The tapped position is stored on the handler before navigate is called, so it is in
        // place when navigation starts.
        locationHandler.selectedIndex = position;
        locationHandler.navigate(getActivity());
    }
}
