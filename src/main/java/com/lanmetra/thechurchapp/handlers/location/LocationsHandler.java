/*
 * Owns the list of locations and the selection state for the locations screen, and decides which
 * fragment or activity shows it. getFragment caches either a detail fragment or a map/nearby
 * fragment based on showLocationDetail and the map provider. getIntent redirects to
 * AmazonLocationsMapActivity for Amazon maps. navigate and navigateToLocationDetail turn
 * showLocationDetail on only for the length of one navigation call and then restore it.
 * selectedIndex, showLocationDetail and the location list are written to and read from a Parcel in
 * the same order.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collections;

public class LocationsHandler extends FragmentCompatNavigationHandler {

    // region Public Constants

    public static final String TAG = "LocationsHandler";

    // endregion

    // region Private Members

    private HandlerFragment fragment = null;
    /**
     * Each cached fragment is created once and returned on every later call in the same mode.
     */
    private LocationDetailFragment detailFragment = null;

    @Expose
    private ArrayList<Location> locations = null;

    // endregion

    // region Public Members

    public boolean showLocationDetail = false;
    @Expose
    public int selectedIndex = -1;

    // endregion

    // region Constructors

    public LocationsHandler() {
        super();
        this.type = HandlerType.Locations;
        locations = new ArrayList<>();
    }

    // endregion

    // region Public Methods

    public void addLocation(Location location) {
        locations.add(location);
    }

    // region AbstractNavigationHandler

    @Override
    public HandlerFragment getFragment() {
        if (showLocationDetail) {
            if (detailFragment == null) {
                detailFragment = new LocationDetailFragment(this);
            }
            return detailFragment;
        } else {
            if (fragment == null) {
                // The Google provider gets the map fragment, and every other provider, including
                // NONE, gets LocationsNearbyFragment. The choice is made once, on the first call.
                if (LocationUtil.getMapProvider() == LocationUtil.MapProvider.GOOGLE) {
                    fragment = new LocationsFragment(this);
                } else {
                    fragment = new LocationsNearbyFragment(this);
                }
            }
            return fragment;
        }
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        // Only the Amazon provider swaps the target activity, and every other provider keeps the
        // one from the superclass intent.
        if (LocationUtil.getMapProvider() == LocationUtil.MapProvider.AMAZON) {
            intent.setClass(context, AmazonLocationsMapActivity.class);
        }
        return intent;
    }

    // endregion

    // region Getters & Setters

    public ArrayList<Location> getLocations() {
        return locations;
    }

    @Override
    public ContentParser getParser() {
        return new LocationsParser();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Location getSelectedItem() {
        // Only negative indexes are guarded. An index past the end of the list throws.
        return (selectedIndex < 0) ? null : locations.get(selectedIndex);
    }

    // endregion

    // region Public Methods

    @Override
    public void navigate(Context context) {
        // With no map provider and a selection, the detail view is shown for this one navigation.
        // The flag is then put back to what it was before the call.
        boolean bShowDetail = showLocationDetail;

        // Without a map provider, a selected location opens its detail view
        if (hasData() &&
            LocationUtil.getMapProvider() == LocationUtil.MapProvider.NONE &&
            selectedIndex >= 0) {
            showLocationDetail = true;
        }

        super.navigate(context);
        showLocationDetail = bShowDetail;
    }

    public void navigateToLocationDetail(int index, Context context) {
        // Out-of-range indexes are ignored. A valid index is stored as the selection, and the
        // detail flag is set only while navigate runs.
        if (index >= 0 && index < locations.size()) {
            showLocationDetail = true;
            selectedIndex = index;
            navigate(context);
            showLocationDetail = false;
        }
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // These reads must follow the same order as writeToParcel: first the superclass data, then
        // selectedIndex, then the flag as a byte, then the locations.
        selectedIndex = in.readInt();
        showLocationDetail = (in.readByte() > 0);
        in.readTypedList(locations, Location.CREATOR);
    }

    public void sortLocations() {
        // Sorting uses Location.compareTo, so the order is by distance when the device location is
        // known and by title otherwise. selectedIndex is not adjusted after the sort.
        Collections.sort(locations);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(selectedIndex);
        dest.writeByte((byte) (showLocationDetail ? 1 : 0));
        dest.writeTypedList(locations);
    }

    // endregion

}
