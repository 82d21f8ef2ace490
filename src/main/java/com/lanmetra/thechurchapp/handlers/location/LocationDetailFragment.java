/*
 * A fragment that shows the handler's selected location in a LocationDetailView instead of the
 * locations map. LocationsHandler creates it when showLocationDetail is set.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class LocationDetailFragment extends LocationsFragment {

    public LocationDetailFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public LocationDetailFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected void initContentView() {
        // The view is built only once and only with a handler. If no item is selected, the detail
        // view receives a null location.
        if (contentView == null && handler != null) {
            Location location = ((LocationsHandler) handler).getSelectedItem();
            contentView = new LocationDetailView(location, getActivity());
        }
    }

}
