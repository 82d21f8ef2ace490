package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;

/**
 * Activity used when the map provider is AMAZON; the handler's intent is redirected here instead
 * of the default handler activity.
 */
public class AmazonLocationsMapActivity extends HandlerActivity {

    // region Protected Members

    protected LocationsHandler handler2 = null;

    // endregion

    // region Protected Methods

    @Override
    protected void onBeforeContentLoad() {
        // The content view is built only once, so a reload keeps the existing view rather than
        // replacing it.
        if (contentView == null) {
            handler2 = (LocationsHandler) handler;
            if (handler2.showLocationDetail) {
                contentView = new LocationDetailView(handler2.getSelectedItem(), this);
            } else {
                contentView = new LocationsMapController(handler2, this);
            }
        }
    }

    // endregion

}
