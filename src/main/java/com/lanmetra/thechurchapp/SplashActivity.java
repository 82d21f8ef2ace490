/*
 * Entry screen that logs device details, clears analytics session keys and then hands off to
 * another activity at once, finishing itself. On the main path it reads an optional deep-link URI.
 * With the matching scheme and host, the first path segment is Base64 URL-safe decoded, wrapped in
 * brackets as a JSON array and turned into an ActionHandler. A NavigationHandler has its headers
 * set on NetworkUtil and is left in TheChurchApp.pendingHandler for
 * MainActivity.initializeContent. Decode and parse failures are swallowed, so a bad link just
 * opens the app normally.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.EventLogger;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

public class SplashActivity extends Activity
{
	//<-- Setup app -->//
	private void init()
	{
		logDeviceInfo();

		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		//	clear session keys
		TheChurchApp.clearSessionKeys();
	}
	
	private void logDeviceInfo()
	{
		EventLogger.logEvent("SplashActivity", this.getPackageName());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		EventLogger.logEvent("SplashActivity", dm.widthPixels + "x" + dm.heightPixels);
		EventLogger.logEvent("SplashActivity", dm.toString());
	}


	private Boolean isAppUtility() {
		return "apputility".equals("riversidechapel");
	}

	/**
	 * Clears activities above AppUtilityActivity and then finishes; the isFinishing guard prevents
	 * a second launch.
	 */
	private void launchAppUtility() {
		if(!this.isFinishing())
		{
			final Intent appUtilityIntent = new Intent(this, AppUtilityActivity.class);
			appUtilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(appUtilityIntent);

			this.finish();
		}
	}

	private void launchMain()
	{
		if(!this.isFinishing())
		{
			TheChurchApp.setActivity(this);
			/*
			If we have data in the intent, attempt to create an ActionHandler based on the Scheme/Host
			 */
			Uri data = this.getIntent().getData();
			if(data != null) {
				String host = data.getHost();
				if ("sapyourappkey".equals(data.getScheme()) && "sap".equals(host)) {
					List<String> segments = data.getPathSegments();
					String urlSafeString = segments != null && segments.size() > 0 ? segments.get(0) : null;

					String rawUrlString = null;
					try {
						// A null or malformed segment throws here, leaving rawUrlString null, so
						// no handler is created.
						byte[] urlBytes = Base64.decode(urlSafeString, Base64.URL_SAFE);
						rawUrlString = new String(urlBytes);
					} catch (Exception ignored) {
					}

					if (StringUtils.isNotEmpty(rawUrlString)) {
						// The brackets hand CreateHandler a one-element JSON array.
						String jsonString = String.format("[%s]", rawUrlString);
						ActionHandler actionHandler = null;
						try {
							actionHandler = ActionHandler.CreateHandler(jsonString);
							Log.d("SplashActivity", "ActionHandler is " + (actionHandler == null ? "NULL" : "NOT NULL"));
						} catch (Exception ignored) {}

						if (actionHandler instanceof NavigationHandler) {
							if (actionHandler.headers != null) {
								for (Map.Entry<String, String> entry : actionHandler.headers.entrySet()) {
									// Headers from the link are set before MainActivity starts, so
									// its requests carry them.
									NetworkUtil.setHeader(new BasicHeader(entry.getKey(), entry.getValue()));
								}
							}
							TheChurchApp.pendingHandler = actionHandler;
						}
					}
				}
			}

			// MainActivity is launched with or without a pending handler; CLEAR_TOP plus finish
			// leaves no splash in the back stack.
			MainActivity.launch("YOUR_APP_KEY", this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.finish();
		}
	}


	//<-- Lifecycle methods -->//
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
       	super.onCreate(savedInstanceState);

       	init();

		//	lock to portrait on handsets
		if(!DeviceUtil.isTablet())
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		if (this.isAppUtility()) {
			launchAppUtility();
		}
		else {
			launchMain();
		}
    }

	@Override
	public void onStop()
	{
		// Clears the current activity and records the pause time as the splash leaves the
		// foreground.
		super.onStop();
		
		//	mark pause-time
		TheChurchApp.markPaused();
	}
}
