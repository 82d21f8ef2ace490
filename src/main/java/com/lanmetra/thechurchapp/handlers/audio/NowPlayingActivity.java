/*
 * Shows the now-playing screen full screen with no action bar and no options menu, letting its
 * content draw under translucent system bars.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

/**
 * Activity for presenting the now playing fragment
 *
 */
public class NowPlayingActivity extends FullscreenFragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Don't show the actionbar
    showActionBar(false);
    
    // These layout flags let the content extend behind the status and navigation bars while their
    // insets stay stable.
    if (usesTranslucentSystemUI())
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }
  
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
      // Returning false keeps the options menu from showing.
      return false;
  }
  
  @Override
  protected void themeActionBar() {
	  super.themeActionBar();
	  
	  // Unset the window background since we support translucency
	  getWindow().setBackgroundDrawable(null);
  }
  
  @Override
	public boolean usesTranslucentSystemUI() {
		return true;
	}

}
