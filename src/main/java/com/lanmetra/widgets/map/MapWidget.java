/*
 * Wraps the pin map view in a frame that forwards camera, pin and selection calls to it through
 * PinMapHost; without a map provider every call does nothing. It keeps the pins and the visible
 * areas so it can frame all pins, or scroll one pin into the largest uncovered rectangle.
 * Measuring can tie one side to the other by a ratio, and drawing clips the children to rounded
 * corners. Framing requested before layout waits until the first layout that gives a size.
 */
package com.lanmetra.widgets.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapView;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.LocationUtil;

import java.util.List;

/**
 * A frame that hosts the pin map, sized by a ratio of its other side and clipped to rounded corners. With no map
 * provider on the device it stays GONE and hosts nothing.
 */
public class MapWidget extends FrameLayout implements MapCallbacks {

    /** What a pin map offers the widget; a location's index is its index in the list given to setLocationPins. */
    public interface PinMapHost {
        Point toScreenPoint(int index);

        void zoomToBounds(double latitude0, double longitude0, double latitude1, double longitude1);

        void moveTo(double latitude, double longitude, float zoom);

        void scrollMap(int deltaX, int deltaY);

        boolean isMapReady();

        void selectMarker(int index);

        MapViewOptions getRetainedMapViewOptions();

        void setEnabled(boolean enabled);

        void setLocationPins(List<Location> locations);

        void setOnSelectionChangedListener(SelectionListener listener);
    }

    /**
     * host and map are the same PinMapView seen through two types; both stay null without a map
     * provider.
     */
    private PinMapHost host = null;
    private MapView map = null;
    private List<Location> locations = null;
    /**
     * Rectangles in the same coordinates as toScreenPoint; null means the whole widget is treated
     * as visible.
     */
    private List<Rect> visibleAreas = null;
    private float heightRatio = 0.0f;
    private float widthRatio = 0.0f;
    private int cornerRadius = 0;
    private final Path clip = new Path();
    /**
     * Set when showAllPins ran before the widget had a size; onLayout then retries once.
     */
    private boolean pendingShowAll = false;

    public MapWidget(Context context, MapViewOptions options) {
        super(context);
        if (LocationUtil.getMapProvider() == LocationUtil.MapProvider.NONE) {
            setVisibility(GONE);
            return;
        }
        PinMapView pinMap = new PinMapView(context, options);
        host = pinMap;
        map = pinMap;
        addView(pinMap);
        // Goes through the override so the pin map also turns its gestures on or off.
        setEnabled(options.interactive);
    }

    /** The hosted Google map, for the owner's lifecycle calls; null when there is none. */
    public MapView getMapView() {
        return map;
    }

    public MapViewOptions getRetainedMapViewOptions() {
        return (host != null) ? host.getRetainedMapViewOptions() : null;
    }

    public boolean isMapReady() {
        return host != null && host.isMapReady();
    }

    public void setLocationPins(List<Location> locations) {
        this.locations = locations;
        if (host != null)
            host.setLocationPins(locations);
    }

    public void setOnSelectionChangedListener(SelectionListener listener) {
        if (host != null)
            host.setOnSelectionChangedListener(listener);
    }

    public void moveCamera(double latitude, double longitude, float zoom) {
        if (host != null)
            host.moveTo(latitude, longitude, zoom);
    }

    /** Frames every pin that has a position; waits for the first layout, since framing needs the map's size. */
    public void showAllPins() {
        // Pins set while there is no host are remembered, but there is nothing to frame.
        if (host == null || locations == null)
            return;
        if (getWidth() <= 0 || getHeight() <= 0) {
            pendingShowAll = true;
            return;
        }
        // The bounds start inverted so the first pin with a position sets all four. With no
        // positioned pin, south stays above north and the camera does not move. Example: pins at
        // (10,20) and (12,25) give south 10, north 12, west 20, east 25.
        double south = 90, west = 180, north = -90, east = -180;
        for (Location location : locations) {
            if (location.hasPosition()) {
                south = Math.min(south, location.getLatitude());
                north = Math.max(north, location.getLatitude());
                west = Math.min(west, location.getLongitude());
                east = Math.max(east, location.getLongitude());
            }
        }
        if (south <= north)
            host.zoomToBounds(south, west, north, east);
    }

    /** Selects the pin and scrolls it to the middle of the largest visible area (the whole map if none is set). */
    public void centerOnLocation(int index) {
        if (host != null) {
            host.selectMarker(index);
            bringIntoView(index, true);
        }
    }

    /**
     * Sets the map areas not covered by overlays (such as a popup) and scrolls the pin at index into the largest
     * of them unless it already lies in one.
     */
    public void setExclusionRects(int index, List<Rect> visibleAreas) {
        this.visibleAreas = visibleAreas;
        bringIntoView(index, false);
    }

    private void bringIntoView(int index, boolean center) {
        // A null point from the host ends the call without scrolling.
        Point point = (host != null) ? host.toScreenPoint(index) : null;
        if (point == null)
            return;
        Rect target = null;
        if (visibleAreas != null) {
            for (Rect area : visibleAreas) {
                // When not centering, a pin already inside any area stays where it is. Otherwise
                // the area with the most pixels becomes the target, and on a tie the earlier area
                // is kept.
                if (!center && area.contains(point.x, point.y))
                    return;
                if (target == null || area.width() * area.height() > target.width() * target.height())
                    target = area;
            }
        }
        if (target == null)
            target = new Rect(0, 0, getWidth(), getHeight());
        // Scrolling by the pin's position minus the target's center moves the pin onto that
        // center. Example: a pin at (300,500) and a center at (200,300) scroll the map by
        // (100,200).
        host.scrollMap(point.x - target.centerX(), point.y - target.centerY());
    }

    /** The height becomes this share of the width (0 turns it off). */
    public void setHeightRatio(float ratio) {
        heightRatio = ratio;
        requestLayout();
    }

    /** The width becomes this share of the height (0 turns it off). */
    public void setWidthRatio(float ratio) {
        widthRatio = ratio;
        requestLayout();
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (host != null)
            host.setEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When both ratios are set, the height ratio wins. Example: width 400 with heightRatio 0.5
        // forces an exact height of 200; fractions are truncated.
        if (heightRatio > 0)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * heightRatio), MeasureSpec.EXACTLY);
        else if (widthRatio > 0)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * widthRatio), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The flag is cleared first; showAllPins would set it again only if the size were still
        // zero.
        if (pendingShowAll && getWidth() > 0 && getHeight() > 0) {
            pendingShowAll = false;
            showAllPins();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and then restoring to that count keeps the clip from reaching whatever draws
        // after this widget.
        int saved = canvas.save();
        if (cornerRadius > 0) {
            clip.reset();
            // The path is rebuilt on every draw, so it follows size changes.
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
