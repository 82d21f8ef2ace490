/*
 * Holds the pin selection callback type that MapWidget and its pin map share.
 */
package com.lanmetra.widgets.map;

/**
 * Callbacks a map widget gives to its owner. MapWidget implements this, so MapWidget.SelectionListener is this
 * same listener type.
 */
public interface MapCallbacks {

    interface SelectionListener {
        /** The index of the selected location pin, or -1 when the selection is cleared. */
        void onSelectionChanged(int index);
    }
}
