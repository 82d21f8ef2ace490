/*
 * Shows location content when the Amazon map provider is active, since LocationsHandler.getIntent
 * routes to this activity then. It builds its content view once from the handler: the
 * single-location detail view when showLocationDetail is set, otherwise the map and list
 * controller.
 */
package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;

public class AmazonLocationsMapActivity extends HandlerActivity {

    // region Protected Members

    protected LocationsHandler locationsHandler = null;

    // endregion

    // region Protected Methods

    @Override
    protected void onBeforeContentLoad() {
        // The guard keeps a view that already exists instead of rebuilding it on a later content
        // load.
        if (contentView == null) {
            locationsHandler = (LocationsHandler) handler;
            if (locationsHandler.showLocationDetail) {
                contentView = new LocationDetailView(locationsHandler.getSelectedItem(), this);
            } else {
                contentView = new LocationsMapController(locationsHandler, this);
            }
        }
    }

    // endregion

}
