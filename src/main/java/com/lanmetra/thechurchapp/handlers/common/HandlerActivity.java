/*
 * Map activity driven by a FragmentCompatNavigationHandler taken from its launch intent.
 * loadContent registers the activity as the handler's callback, installs the view from
 * contentView, then either starts the download or, when the handler already holds data, goes
 * straight to onSuccess. Results come back through onSuccess or onFailure, which set the action
 * bar title and forward the outcome to contentView. A configuration change reruns loadContent
 * unless a phone turns to landscape, where portrait is requested instead.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amazon.geo.maps.MapActivity;
import com.lanmetra.thechurchapp.api.ActionBarTitleListener;
import com.lanmetra.thechurchapp.api.ActionCallback;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.map.HandlerContentView;

/**
 * Activity hosting a map view. Uses action handlers to load and populate
 * its content.
 */
public class HandlerActivity extends MapActivity implements ActionCallback, ActionBarTitleListener {

    
    protected FragmentCompatNavigationHandler handler = null;
    protected HandlerContentView contentView;

    private void loadContent() {
    	if (handler != null) {
    		onBeforeContentLoad();

    		handler.setHandlerFragmentCompatCallback(this);
        	setContentView(createContentView());
        	
            // Load action handler
            if (!handler.hasData())
            	handler.loadData();
            else
            	onSuccess();
    	}
    }

	@Override
	public void onFailure() {
		if (contentView != null)
			contentView.onLoadFailure();
	}
	
	@Override
	public void onSuccess() {
		// The title is taken only when hasData is true, so a call before parsing finishes leaves
		// the title unchanged.
		if (handler != null && handler.hasData()) {
			setActionBarTitle(handler.getTitle());
		}
		
		if (contentView != null)
			contentView.onLoadSuccess();
	}

    /**
     * Perform actions before the content view is set and the handler is loaded.
     */
    protected void onBeforeContentLoad() { }
    
    // Methods
    
    /**
     * Returns the view of the content view, if there is one
     * 
     * @return view containing content
     */
    public View createContentView() {
    	return (contentView != null) ? contentView.getView() : null;
    }
    
    protected boolean isRouteDisplayed() {
    	return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// Landscape on a non-tablet requests portrait and skips the reload; any other change
		// reloads through loadContent, which goes to onSuccess when data is already present.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !DeviceUtil.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			loadContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setLogo(AppInfo.getActionBarLogo());
        }
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        // The cast throws ClassCastException if the extra is another Parcelable type; a missing
        // extra leaves handler null and loadContent does nothing.
        handler = (FragmentCompatNavigationHandler) intent.getParcelableExtra("keyHandlerParcel");
        
        loadContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
        	// Up finishes the activity rather than navigating to a parent; unrecognised items fall
        	// back to MapActivity's handling.
        	case android.R.id.home:
        		finish();
        		break;
            case R.id.nowPlayingButton:
            	AudioPlayer.getInstance().show(this);
                break;
    		default:
		        consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	AppInfo.prepareOptionsMenu(menu, this);
        return true;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (contentView != null) {
    		contentView.onResume();
    	}
    }
    
    @Override
    public void setActionBarTitle(String title) {
    	if (getActionBar() != null) {
	    	// The title view is looked up by id on every call and skipped when the layout has no
	    	// actionbar_title view.
	    	FadingTextView titleView = (FadingTextView)findViewById(R.id.actionbar_title);
	    	if (titleView != null)
	    		titleView.setText(title);
    	}
    }
}
