/*
 * Fills the list rows in the locations map with a location's title, multi-line address and
 * distance from the device. TableRowAdapter calls setupReusableView for each row.
 * LocationsMapController also calls it through getView to fill the selection popup.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.support.v7.mediarouter.R;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class LocationAdapter extends TableRowAdapter {

    // region Constructor

    public LocationAdapter(Context context, int resource, List items) {
        super(context, resource, items);
    }

    // endregion

    // region Protected Methods

    protected void populateView(int position, View view, Location location) {
        // Get the distance
        LocationUtil.getInstance();
        // distanceFrom returns a negative value when no distance can be worked out, and the
        // distance text is then left null.
        float distance = LocationUtil.distanceFrom(location);
        String tDist = (distance >= 0) ? LocationUtil.formatDistance(distance) : null;

        // Set the text for each view
        ViewUtil.setTextById(view, R.id.title, location.title, false);
        ViewUtil.setTextById(view, com.lanmetra.thechurchapp.life360church.R.id.address, location.getDisplayAddress(), false);
        ViewUtil.setTextById(view, com.lanmetra.thechurchapp.life360church.R.id.distance, tDist, true);
    }

    // endregion

    // region Overrides

    @Override
    protected void setupReusableView(int position, View view, Object item) {
        // Every item in this adapter is expected to be a Location. Any other type fails on this
        // cast.
        populateView(position, view, (Location) item);
    }

    // endregion

}
