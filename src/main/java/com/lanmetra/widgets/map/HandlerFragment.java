/*
 * Ties a HandlerContentView to a fragment's lifecycle. The subclass creates it in createContent,
 * the host's saved state is passed on for the map, and resume, pause and destroy are forwarded
 * after the base fragment has handled them.
 */
package com.lanmetra.widgets.map;

import android.os.Bundle;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A handler fragment whose content is a HandlerContentView (createView/populate style). Subclasses make the view
 * in createContent; initializeContent puts createContentView's result into the view states and populates it.
 */
public abstract class HandlerFragment extends com.lanmetra.thechurchapp.handlers.common.HandlerFragment {

    protected HandlerContentView handlerView = null;

    public HandlerFragment() {
        super();
    }

    public HandlerFragment(NavigationHandler handler) {
        super(handler);
    }

    protected abstract void createContent();

    /** The content view's view, built for this host; savedState is the host's saved state, if it was re-created. */
    protected View createContentView(Bundle savedState) {
        // createContent must set handlerView; otherwise the next line throws NullPointerException.
        createContent();
        // Must be set before getView, because building the map reads the saved state for its
        // onCreate.
        handlerView.savedMapState = savedState;
        return handlerView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handlerView != null)
            handlerView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handlerView != null)
            handlerView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy releases the map and drops the view, but keeps the map's camera.
        if (handlerView != null)
            handlerView.destroy();
    }
}
