/*
 * Replaces the base fragment's content state with a HandlerContentView's view and keeps the base's
 * loading and error states. initContentView runs first, so contentView exists when the states are
 * built; lifecycle calls then reach it after the base fragment's own handling.
 */
package com.lanmetra.widgets.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A handler fragment whose content is a HandlerContentView (createContentView/initMapContent style). Subclasses
 * build the content view in initContentView; createView shows it in the content state of the usual view states.
 */
public abstract class HandlerMapFragment extends HandlerFragment {

    protected HandlerContentView contentView = null;

    public HandlerMapFragment() {
        super();
    }

    public HandlerMapFragment(NavigationHandler handler) {
        super(handler);
    }

    protected abstract void initContentView();

    /** Builds the loading/content/error states with the content view's view as the content. */
    public View createView(Bundle savedInstanceState) {
        initContentView();
        // The base layout is inflated with the activity's inflater and no parent, since createView
        // has no container.
        View view = super.onCreateView(LayoutInflater.from(getActivity()), null, savedInstanceState);
        if (contentView != null) {
            contentView.savedMapState = savedInstanceState;
            // The base fragment's own content view is removed so the map content can take its
            // index.
            viewStates.removeView(contentRootView);
            // Setting the saved state before this call matters, because getView may build the map
            // now.
            contentRootView = contentView.getView();
            // A content view kept by a retained fragment may still sit in the previous host's view states.
            if (contentRootView.getParent() instanceof ViewGroup)
                ((ViewGroup) contentRootView.getParent()).removeView(contentRootView);
            // Inserted at the content index so the other states keep their positions. The
            // displayed child is set again so the state chosen before the swap stays on screen.
            viewStates.addView(contentRootView, VIEW_STATE_CONTENT);
            viewStates.setDisplayedChild(currentViewState);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentView != null)
            contentView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (contentView != null)
            contentView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release keeps the camera, so a view rebuilt from this same content object starts the map
        // where it was.
        if (contentView != null)
            contentView.release();
    }
}
