/*
 * Wraps a Google MapView to show one marker per location and let a single marker be selected. The
 * GoogleMap arrives asynchronously, so syncMap configures it once it exists, and rebuildMarkers
 * defers drawing through pendingRedraw if pins were set too early. Marker and location lists share
 * indexes. Marker taps and map taps pass a selection index, or -1, to selectMarker and the
 * listener. The selected pin is drawn in its focused drawable state. getRetainedMapViewOptions
 * snapshots the camera and settings in the same form the constructor accepts.
 */
package com.lanmetra.widgets.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class PinMapView extends MapView implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, MapWidget.PinMapHost {

    private Context context;

    /**
     * Index i in locations matches index i in markers, since rebuildMarkers adds one marker per
     * location in order.
     */
    private List<Location> locations = null;
    private ArrayList<Marker> markers = null;
    private Drawable defaultPin = null;
    /**
     * currentPin and pinBitmap cache the last unselected render, so consecutive markers with the
     * same drawable reuse one bitmap.
     */
    private Drawable currentPin = null;
    private Bitmap pinBitmap = null;

    private GoogleMap map = null;

    private int selectedIndex = -1;
    /**
     * Set when locations arrive before the map is ready, so syncMap draws the markers later.
     */
    private boolean pendingRedraw = false;
    private MapWidget.SelectionListener listener;
    private boolean myLocationEnabled = true;

    public PinMapView(Context context, MapViewOptions options) {
        // Static helpers build the options because nothing can run on the instance before super;
        // null options give a normal map at 0,0 with zoom 0.
        super(context, new GoogleMapOptions().camera(buildCameraPosition(options)).mapType(mapTypeFor(options)));
        this.context = context;

        if (options != null) {
            this.defaultPin = options.pin;
            this.myLocationEnabled = options.myLocationEnabled;
        }

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initialize();
    }


    /**
     * Falls back to defaultPin when the location has none; it returns null only if neither pin
     * exists and nothing was rendered before.
     */
    private Bitmap renderPin(int index, boolean selected) {
        Drawable pin = locations.get(index).getMapPin();
        if (pin == null) pin = defaultPin;

        // Re-renders on a drawable change, a missing cache or any selected request; otherwise it
        // returns the cached bitmap.
        if (pin != null && (pin != currentPin || pinBitmap == null || selected)) {
            if (selected) {
                pin.setState(new int[]{android.R.attr.state_focused});
                // Clearing currentPin after a focused render makes the next unselected call
                // redraw, so the focused image never serves as the plain pin.
                currentPin = null;
            } else {
                pin.setState(new int[0]);
                currentPin = pin;
            }
            final int width = pin.getIntrinsicWidth();
            final int height = pin.getIntrinsicHeight();

            // The bitmap call can yield null, so drawing happens only when a bitmap exists.
            pinBitmap = ImageUtil.AsyncImageUtil.runSafely(new ImageUtil.AsyncImageUtil.BitmapSupplier() {
                @Override
                public Bitmap get() {
                    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            });

            if (pinBitmap != null) {
                Canvas canvas = new Canvas(pinBitmap);
                pin.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                pin.draw(canvas);
            }
        }

        return pinBitmap;
    }

    private static CameraPosition buildCameraPosition(MapViewOptions options) {
        return (options != null) ? CameraPosition.fromLatLngZoom(new LatLng(options.latitude, options.longitude), options.zoom) : CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), 0.0f);
    }

    private static int mapTypeFor(MapViewOptions options) {
        return ((options != null) && options.hybrid) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
    }

    private void initialize() {

        try {
            MapsInitializer.initialize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also configures the map if the instance already exists; otherwise syncMap waits for the
        // async callback.
        syncMap();
    }

    private void syncMap() {

        GoogleMap map = getMap();
        if (map == null) {
            // The callback stores the map and calls syncMap again, which now passes the null check
            // and applies the settings.
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    PinMapView.this.map = googleMap;
                    syncMap();
                }
            });
            return;
        }

        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);

        // Re-applies the current enabled state so the gesture setting reaches the map, which did
        // not exist when setEnabled last ran.
        setEnabled(isEnabled());
        map.setMyLocationEnabled(myLocationEnabled);
        if (pendingRedraw) rebuildMarkers();

    }


    private void notifyListener(int selectedIndex) {
        if (listener != null)
            listener.onSelectionChanged(selectedIndex);
    }

    private void rebuildMarkers() {
        GoogleMap map = getMap();
        if (locations == null || map == null) {
            // Marks a redraw as pending only when there are locations to draw; no locations means
            // nothing to wait for.
            pendingRedraw = locations != null;
            return;
        }

        pendingRedraw = false;
        // clear removes every earlier marker from the map, and the markers list is refilled here.
        map.clear();

        for (int i = 0; i < locations.size(); i++) {
            Location loc = locations.get(i);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .title(loc.title)
                    .snippet(loc.getAddressLine(1)));

            // The marker at selectedIndex gets the focused rendering; after setLocationPins that
            // index is -1, so none is focused.
            Bitmap pinBitmap = renderPin(i, i == selectedIndex);
            if (pinBitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
            markers.add(marker);
        }
    }

    private GoogleMap getMap() {
        return map;
    }

    @Override
    public Point toScreenPoint(int index) {
        GoogleMap map = getMap();
        // Returns null before the map is ready or for an index outside the locations.
        if (map == null || index < 0 || index >= locations.size()) {
            return null;
        } else {
            Location loc = locations.get(index);
            return map.getProjection().toScreenLocation(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }
    }

    @Override
    public void zoomToBounds(final double latitude0, final double longitude0, final double latitude1, final double longitude1) {

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Skips the zoom while the view has no size, since a bounds update needs the
                // view's dimensions.
                if (getWidth() <= 0 || getHeight() <= 0)
                    return;

                LatLng ne = new LatLng(latitude1, longitude1);
                LatLng sw = new LatLng(latitude0, longitude0);

                // Adds 30 pixels of padding inside the bounds on top of any map padding.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw, ne), 30);
                if (defaultPin != null) {
                    // A 40x60 pin gives 20 pixels of side padding and 60 on top, so pins at the
                    // edges stay in view.
                    int padding = (int) (defaultPin.getIntrinsicWidth() / 2.0f);
                    googleMap.setPadding(padding, defaultPin.getIntrinsicHeight(), padding, 0);
                }
                googleMap.animateCamera(cu);
            }
        });
    }

    @Override
    public void moveTo(double latitude, double longitude, float zoom) {
        GoogleMap map = getMap();
        // Does nothing until the map exists and the view has a size.
        if (map == null || getWidth() <= 0 || getHeight() <= 0)
            return;

        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom));
        map.moveCamera(cu);
    }

    @Override
    public void scrollMap(int deltaX, int deltaY) {
        GoogleMap map = getMap();
        if (map == null)
            return;

        CameraUpdate cu = CameraUpdateFactory.scrollBy(deltaX, deltaY);
        map.animateCamera(cu);
    }

    @Override
    public boolean isMapReady() {
        return (getMap() != null) && (getWidth() > 0) && (getHeight() > 0);
    }

    /**
     * First redraws the old selection unselected, then draws the new index focused.
     */
    @Override
    public void selectMarker(int index) {

        if (selectedIndex >= 0) {
            Marker marker = markers.get(selectedIndex);
            Bitmap pinBitmap = renderPin(selectedIndex, false);
            if (pinBitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
        }

        if (index >= 0 && index < markers.size()) {
            Marker marker = markers.get(index);
            Bitmap pinBitmap = renderPin(index, true);
            if (pinBitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
        }

        // Only a valid index is stored; -1 clears the highlight but leaves selectedIndex as it
        // was.
        if (index >= 0 && index < locations.size()) {
            selectedIndex = index;
        }
    }


    @Override
    public MapViewOptions getRetainedMapViewOptions() {
        MapViewOptions options = null;
        GoogleMap map = getMap();

        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            options = new MapViewOptions();
            options.latitude = position.target.latitude;
            options.longitude = position.target.longitude;
            options.zoom = position.zoom;
            options.hybrid = (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
            options.pin = defaultPin;
            options.myLocationEnabled = map.isMyLocationEnabled();
        }

        return options;
    }


    @Override
    public void onMapClick(LatLng latlng) {
        if (isEnabled()) {
            selectMarker(-1);
            notifyListener(-1);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (isEnabled()) {
            // indexOf gives -1 for a marker not in the list, which acts like a tap on empty map.
            int index = markers.indexOf(marker);
            selectMarker(index);
            notifyListener(index);
        }
        // Returning true consumes the tap, so the map's default marker behaviour does not run.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Also drives map gestures once the map exists; syncMap re-applies this for a map that
        // arrives later.
        super.setClickable(enabled);

        GoogleMap map = getMap();
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }


    @Override
    public void setLocationPins(List<Location> locations) {
        this.locations = locations;
        // A fresh marker list and a cleared selection keep indexes in step with the new locations.
        this.markers = new ArrayList<>();
        this.selectedIndex = -1;
        rebuildMarkers();
    }

    @Override
    public void setOnSelectionChangedListener(MapWidget.SelectionListener listener) {
        this.listener = listener;
    }

}
