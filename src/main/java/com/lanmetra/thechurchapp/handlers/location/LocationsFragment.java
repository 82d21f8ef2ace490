/*
 * Shows the handler's locations on the map with a LocationsMapController as the content. The base
 * map fragment calls initContentView and initializeContent. LocationsHandler uses this fragment
 * when the map provider is Google. LocationDetailFragment subclasses it and swaps in a detail
 * view.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.map.HandlerMapFragment;

public class LocationsFragment extends HandlerMapFragment {

    // region Constructors

    public LocationsFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public LocationsFragment(NavigationHandler handler) {
        super(handler);
    }

    // endregion

    // region Overrides

    // region HandlerMapFragment

    @Override
    protected void initContentView() {
        // An existing content view is kept, but it is given the current activity, so a recreated
        // activity does not leave it holding the old one.
        if (handler != null) {
            if (contentView == null) {
                contentView = new LocationsMapController((LocationsHandler) handler, getActivity());
            } else {
                contentView.setContext(getActivity());
            }
        }
    }

    @Override
    public void initializeContent() {
        // The title is set first, then the map and list are filled, and then the content is shown.
        // This assumes contentView was already created by initContentView.
        setTitle(((LocationsHandler) handler).getTitle());
        contentView.initMapContent();
        showContent();
    }

    // endregion

    // region Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built by the base map fragment, which receives the saved state so a saved
        // map position can be restored.
        return createView(savedInstanceState);
    }

    // endregion

    // endregion

}
