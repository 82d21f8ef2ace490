/*
 * A plain holder of starting settings, filled in by callers and read when a MapWidget is built.
 * The defaults are a zero camera, a normal map, the my-location layer on and gestures on.
 */
package com.lanmetra.widgets.map;

import android.graphics.drawable.Drawable;

/**
 * How a map starts: camera, map type, my-location layer, whether it takes gestures, and the pin drawable (a
 * StateListDrawable whose focused state marks the selected pin).
 */
public class MapViewOptions {

    public double latitude = 0.0;
    public double longitude = 0.0;
    public float zoom = 0.0f;
    public boolean hybrid = false;
    public boolean myLocationEnabled = true;
    public boolean interactive = true;
    public Drawable pin = null;

}
