/*
 * Builds the detail screen for one location. The screen has a small non-interactive map centred
 * near the pin, a title and address header with a directions button, and a row for the display
 * address and each field item. createContentView inflates the layout and runs the three builders
 * in order. onClick handles both the directions button and the navigable item rows. The context
 * passed to the constructor is used for inflation, orientation and starting activities, so it must
 * be able to start an activity.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.map.HandlerContentView;
import com.lanmetra.widgets.map.MapViewOptions;

import java.util.Arrays;
import java.util.List;

public class LocationDetailView extends HandlerContentView implements View.OnClickListener {

    // region Private Members

    private Location location = null;
    private Context context = null;

    // endregion

    // region Constructor

    public LocationDetailView(Location location, Context context) {
        super(context);
        this.location = location;
        this.context = context;
    }

    // endregion

    // region Private Methods

    private void addMapView(View view) {
        MapViewOptions l = new MapViewOptions();
        // The map centre is moved away from the pin, slightly north and further west. The pin
        // therefore does not sit in the middle of the map.
        l.latitude = location.getLatitude() + 0.001;
        l.longitude = location.getLongitude() - 0.0075;
        l.zoom = 14;

        createMapView(l);
        // The map is disabled, so it acts as a static preview and does not take touches.
        mapView.setEnabled(false);

        List<Location> locs = Arrays.asList(location);
        mapView.setLocationPins(locs);

        // Size the map to 16:9 depending on the orientation
        int orientation = context.getResources().getConfiguration().orientation;
        // In portrait the height is set to 9/16 of the width. In landscape the width ratio is 1.0.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mapView.setHeightRatio(9.0f / 16.0f);
        } else {
            mapView.setWidthRatio(1.0f);
        }

        ViewGroup mapContainer = (ViewGroup) view.findViewById(R.id.mapContainer);
        // Inserting at index 0 puts the map first in the container, before any views already
        // declared there.
        mapContainer.addView(mapView, 0);
    }

    private void addInfoViews(View view) {
        View infoContainer = view.findViewById(R.id.infoContainer);
        ViewUtil.setTextById(infoContainer, android.support.v7.mediarouter.R.id.title, location.title, true);
        ViewUtil.setTextById(infoContainer, R.id.address, location.getCompleteAddress(), true);

        View btnDirections = infoContainer.findViewById(R.id.directions);
        // The directions button sends its click to onClick, which matches it by its directions id.
        btnDirections.setOnClickListener(this);
    }

    private void addItemViews(View view) {
        // The address row is added before the loop, so it always appears above the field item
        // rows.
        addDisplayAddressView(view);

        ViewGroup container = (ViewGroup) view.findViewById(R.id.itemsContainer);

        List<FieldItem> items = location.getItems();
        if (items != null) {

            for (FieldItem item : items) {

                // Inflate the view
                View itemView = ViewUtil.inflateLayout(R.layout.detail_item, null, context);

                // Set the title and subtitle
                ViewUtil.setTextById(itemView, android.support.v7.mediarouter.R.id.title, item.name, false);
                ViewUtil.setTextById(itemView, R.id.subtitle, item.subtitle, false);

                // If there is no subtitle, only display the title
                if (StringUtils.isEmpty(item.subtitle)) {
                    // Rows with no subtitle get a different title style, because the title is the
                    // only text shown.
                    ViewUtil.styleTextView(itemView, android.support.v7.mediarouter.R.id.title);
                }

                // If the item is navigable, hook it up
                NavigationHandler selectedHandler = item.getNavigationHandler();
                if (selectedHandler != null) {
                    // The tag is how onClick gets the FieldItem back. Rows without a handler get
                    // no listener and no tag.
                    itemView.setTag(item);
                    itemView.setClickable(true);
                    itemView.setOnClickListener(this);

                    TypefaceTextView subtitle = (TypefaceTextView) itemView.findViewById(R.id.subtitle);
                    // This colour marks the subtitle as a tappable link.
                    subtitle.setTextColor(0xff1d8dfe);
                    if (selectedHandler instanceof ExternalBrowserHandler ||
                            selectedHandler instanceof InternalBrowserHandler ||
                            selectedHandler instanceof PhoneHandler) {
                        // Links and phone numbers are restricted to one line
                        subtitle.setSingleLine(true);
                        subtitle.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
                    }

                }

                // Add the view
                container.addView(itemView);
            }
        }
    }

    private void addDisplayAddressView(View view) {
        if (location != null) {
            String address = location.getDisplayAddress();
            if (address != null) {
                ViewGroup container = (ViewGroup) view.findViewById(R.id.itemsContainer);
                // Inflate the view
                ViewGroup itemView = (ViewGroup) ViewUtil.inflateLayout(R.layout.detail_item, null, context);
                // The label is a fixed English string, and the subtitle shows the multi-line
                // address.
                ViewUtil.setTextById(itemView, android.support.v7.mediarouter.R.id.title, "Location", false);
                TypefaceTextView textView = (TypefaceTextView) itemView.findViewById(R.id.subtitle);
                if (textView != null) {
                    textView.setText(address);
                    // The address text can be selected, so the user can copy it.
                    textView.setTextIsSelectable(true);
                }
                // Add the view
                container.addView(itemView);
            }
        }
    }

    // endregion

    // region Overrides

    // region HandlerContentView

    @Override
    public void initMapContent() {
        // The map is set up in createContentView
    }

    // endregion

    // region View

    @Override
    public View createContentView() {
        // The three builders depend on containers in this layout (mapContainer, infoContainer,
        // itemsContainer), so the layout must declare all three.
        View view = ViewUtil.inflateLayout(R.layout.location_detail, null, context);

        addMapView(view);
        addInfoViews(view);
        addItemViews(view);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the Maps link from getGoogleMapsUri with ACTION_VIEW, so any app that handles
            // the link can show the directions.
            case R.id.directions:
                Intent intent = new Intent(Intent.ACTION_VIEW, location.getGoogleMapsUri());
                context.startActivity(intent);
                break;

            // Item rows are matched by the detailItem id. The detail_item layout's root view must
            // carry this id for a row click to reach its navigation handler.
            case R.id.detailItem:
                FieldItem fieldItem =  (FieldItem)v.getTag();
                NavigationHandler handler = (fieldItem != null)?fieldItem.getNavigationHandler():null;
                if(handler!=null){
                    handler.navigate(context);
                }
                break;

            default:
                break;
        }
    }

    // endregion

    // endregion

}
