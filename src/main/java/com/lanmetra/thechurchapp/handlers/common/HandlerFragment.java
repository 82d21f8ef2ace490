/*
 * Base fragment that wraps a subclass's content layout in a ViewAnimator with three children,
 * loading, content and error, at indexes matching the VIEW_STATE constants. currentViewState
 * records the requested state; setViewState switches children directly, except that any change
 * requested while the loading view is shown first fades it out and switches when the fade ends.
 * The fragment keeps its NavigationHandler across configuration changes through setRetainInstance,
 * initializes content on start when data is present, and retries loadData on resume while the
 * error view is showing.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.cast.CastUtil;

public class HandlerFragment extends Fragment {
    private static final String TAG = HandlerFragment.class.getSimpleName();

    private static final int ACTIVITY_LAYOUT = R.layout.activity_layout;
    private static final int LOADING_LAYOUT = R.layout.loading;
    private static final int ERROR_LAYOUT = R.layout.error;
    /**
     * Length in milliseconds of the fade on the loading view before the next child is shown.
     */
    private static final int SPINNER_FADE_DURATION = 300;
    
    /**
     * These values are child indexes in viewStates and must stay in step with the addView order in
     * onCreateView.
     */
    public static final int VIEW_STATE_LOADING = 0;
    public static final int VIEW_STATE_CONTENT = 1;
    public static final int VIEW_STATE_ERROR = 2;

    protected NavigationHandler handler = null;
    protected ViewAnimator viewStates = null;
    protected FrameLayout viewPort = null;
    protected View contentRootView = null;
    
    /**
     * Starts at content, so a fragment that never calls showLoading shows its content view
     * straight away.
     */
    protected int currentViewState = VIEW_STATE_CONTENT;
    
    private AlphaAnimation spinnerFadeOutAnimation = null;

    // Constructors
    
    public HandlerFragment() {
    	// Retained instances survive activity recreation, so handler and currentViewState persist
    	// while onCreateView rebuilds the views.
    	setRetainInstance(true);
    	Log.d(TAG, "WARNING: Using empty fragment constructor.");
    }
    
    public HandlerFragment(NavigationHandler handler) {
        setRetainInstance(true);
        this.handler = handler;
    }
    
    // Methods

    public View findViewById(int id) {
        View view = null;
        // Searches only the content layout; before onCreateView runs this returns null.
        if (contentRootView != null) {
            view = contentRootView.findViewById(id);
        }
        return view;
    }

    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }
    
    public int getLayoutResourceId() {
        return R.layout.activity_layout;
    }
    
    /**
     * Returns all orientations as supported, since fragments can be displayed at any time,
     * and can be used within single-instance activities
     * @return flags for all supported orientations
     */
    public int getSupportedOrientations() {
    	return 7;
    }
    
    public int getViewState() {
    	return currentViewState;
    }
    
    public void initializeContent() {

    }
    
    /**
     * Perform custom tasks when the back key is pressed. Should return true if the key
     * down event was consumed and false if otherwise.
     * @return boolean indicating if key down was consumed
     */
    public boolean onBackKeyPressed() {
    	return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	CastUtil.addCastButton(menu, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
        // The root comes from the fixed activity layout, while the content comes from
        // getLayoutResourceId, which subclasses override.
        viewPort = (FrameLayout)inflater.inflate(ACTIVITY_LAYOUT, container, false);
		viewStates = new ViewAnimator(getActivity());
        contentRootView = inflater.inflate(getLayoutResourceId(), null);
		View loadingLayout = inflater.inflate(LOADING_LAYOUT, null);
		View errorLayout = inflater.inflate(ERROR_LAYOUT, null);
		ErrorFragment.showErrorContent(errorLayout, 0, R.string.error_default_title, R.string.error_default_text);
		
		spinnerFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
		spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (viewStates != null) {
					// Reads currentViewState when the fade finishes, so the latest state requested
					// during the fade is the one shown.
					viewStates.setDisplayedChild(currentViewState);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
        
        viewStates.addView(loadingLayout);
        viewStates.addView(contentRootView);
        viewStates.addView(errorLayout);
        
        // Restores the last requested state when the views are rebuilt for a retained instance.
        viewStates.setDisplayedChild(currentViewState);
        
        viewPort.addView(viewStates);
        
        return viewPort;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	refreshOptionsMenu();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	refreshOptionsMenu();
    	// A fragment left in the error state retries the download each time it resumes.
    	if (getViewState() == VIEW_STATE_ERROR && handler != null) {
    		handler.loadData();
    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Content is built only when the handler already holds data.
    	if (handler != null && (handler.hasData()))
    		initializeContent();
    }
    
    /**
     * This method is called when the fragment's tab becomes active.
     * 
     * @param activelySelected new view selection state
     */
    public void onTabActive(boolean activelySelected) {
		refreshOptionsMenu();
    }
    
    /**
     * Recreates the optionsMenu object via activity so that this fragment's menu item customizations
     * will modify the menu for the current fragment.
     */
    public void refreshOptionsMenu() {
    	if (getActivity() != null) {
    		// supportInvalidateOptionsMenu makes the activity rebuild its menu, calling
    		// onCreateOptionsMenu again so the cast button is added for this fragment.
    		getActivity().supportInvalidateOptionsMenu();
    	}
    }

    public void setBackgroundColor(int colorId) {
        if (viewPort != null) {
            viewPort.setBackgroundColor(colorId);
        }
    }

    public void setBackgroundResource(int resourceId) {
        if (viewPort != null) {
            viewPort.setBackgroundResource(resourceId);
        }
    }
    
    protected void setTitle(String title) {
    	if (getActivity() instanceof FragmentHostActivity && title != null) {
	    	FragmentHostActivity activity = (FragmentHostActivity) getActivity();
			activity.setActionBarTitle(title);
    	}
    }
    
    protected void setViewState(int viewState) {
    	currentViewState = viewState;
    	if (viewStates != null) {
    		// Example: with loading shown, showContent plays a 300 ms fade of the spinner, then
    		// shows child 1; with error shown, showContent switches to child 1 at once. Calling
    		// showLoading while loading is shown still plays the fade before reselecting child 0.
    		if (viewStates.getDisplayedChild() == VIEW_STATE_LOADING)
    			viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
    		else
    			viewStates.setDisplayedChild(viewState);
    	}
    }
    
    /**
     * Instructs the fragment on how to perform a transition animation
     * @param transaction a fragment transaction to get the fragment ready for
     */
    public void setupCustomAnimations(FragmentTransaction transaction) { }

    public void showContent() {
    	setViewState(VIEW_STATE_CONTENT);
    }
    
    public void showError() {
    	setViewState(VIEW_STATE_ERROR);
    }
    
    public void showLoading() {
    	setViewState(VIEW_STATE_LOADING);
    }
}
