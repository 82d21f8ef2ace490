/*
 * Application class holding process-wide static state: the application context, the foreground
 * activity, a retained object slot, the deep-link pendingHandler and the last pause time.
 * Activities call setActivity when they take over and markPaused when they pause. onResumeCheck
 * then fires any permission request queued while no activity was current, and restarts the app
 * through its launch intent after a pause of more than 12 hours. It also wraps the app's
 * SharedPreferences for launch counts and analytics session keys, and on create installs common
 * request headers and schedules a queued analytics upload.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.EventLogger;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.net.RtspStreamHandlerFactory;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.message.BasicHeader;

public class TheChurchApp extends Application
{
	/**
	 * Set in the constructor, so getAppContext works as soon as the Application object exists,
	 * before onCreate.
	 */
	private static TheChurchApp instance = null;
	
	public static Context getAppContext()
	{
		return instance;
	}

	/**
	 * These aliases all funnel into getAppContext, getPrefs or getActivity.
	 */
	public static Context getInstance() { return getAppContext(); }
	public static Context getContext() { return getAppContext(); }
	public static SharedPreferences getPreferences() { return getPrefs(); }
	public static SharedPreferences getAppPreferences() { return getPrefs(); }
	public static Activity getCurrentActivity() { return getActivity(); }
	
	
	public static String lock = "LOCK";
	public static ActionHandler pendingHandler = null;

	/**
	 * Null while no activity is in the foreground; markPaused clears it.
	 */
	private static Activity currentActivity = null;
	private static boolean showDebug = true;
	/**
	 * Zero means no pause since the last setActivity, and onResumeCheck compares only positive
	 * values.
	 */
	private static long lastPauseTime = 0L;

	//	Retained instance
	private static Object retained = null;

	//<-- Methods -->//	
	public static void setActivity(Context context)
	{
		// A non-activity context leaves the current activity unchanged but still resets the pause
		// time, which disarms the 12-hour restart.
		if(context != null && context instanceof Activity)
		{
			currentActivity = (Activity)context;
		}
		//	reset last paused time
		TheChurchApp.lastPauseTime = 0;
	}
	
	public static void setRetained(Object retained)
	{
		TheChurchApp.retained = retained;
	}
	
	/**
	 * Appends the stored launch count (0 when unset) and the push token ("none" when unset) to the
	 * caller's list.
	 */
	public static void addAnalyticsParams(List<Pair<String, String>> params)
	{
		SharedPreferences prefs = TheChurchApp.getPrefs();

		//	add launch count
		params.add(Pair.create("analytics_launch_count", Integer.toString(prefs.getInt("analytics_launch_count", 0))));
		
		//	add push device token (if present)
		params.add(Pair.create("PushDeviceToken", prefs.getString("PushDeviceToken", "none")));
	}
	
	//<-- Permissions -->//

	private static String pendingPermission; //  only tracking one at a time
	/**
	 * Returns whether the permission is already granted. If it is not, the request goes through
	 * the current activity, or is stored for onResumeCheck when none is in the foreground; a newer
	 * stored request replaces an older one. The dialog's outcome is not reported here, so a caller
	 * that gets false must check again later.
	 */
	public static boolean requestPermission(final String permission)
	{
		boolean hasPermission = hasPermission(permission);
		if (!hasPermission)
		{
			if(getActivity() != null)
			{
				ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 0);
			}
			else
			{
				pendingPermission = permission;
			}
		}
		return hasPermission;
	}

	public static void onResumeCheck(Context context)
	{
		//  fire off any pending permission requests
		if(context instanceof Activity)
		{
			// Also restores the current activity, which markPaused cleared.
			currentActivity = (Activity)context;
			if (pendingPermission != null)
			{
				ActivityCompat.requestPermissions(currentActivity, new String[]{pendingPermission}, 0);
				pendingPermission = null;
			}
		}

		//	check for elapsed time longer than pause only
		if(lastPauseTime > 0 && (AppInfo.now() - lastPauseTime > DateUtils.HOUR_IN_MILLIS * 12))
		{
			//	restart app
			restartApp(context);
		}


	}

	public static boolean isTestBuild()
	{
		return false;
	}

	public static boolean hasPermission(String permission)
	{
		// Uses the application context, so it works without a foreground activity.
		Context context = getAppContext();
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static SharedPreferences getPrefs()
	{
		Context context = TheChurchApp.getAppContext();
		// The file name comes from a string resource and the file is private to the app.
		return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
	}

	//<-- Lifecycle methods -->//	
	public static void restartApp(Context context)
	{	
		// Marks the context as current and resets the pause time first, so the next resume does
		// not trigger another restart. Nothing starts when the package has no launch intent.
		TheChurchApp.setActivity(context);
		Context appContext = context;
		PackageManager pm = appContext.getPackageManager();
		Intent appStartIntent = pm.getLaunchIntentForPackage(appContext.getPackageName());
		if(appStartIntent != null)
		{
			appStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			appContext.startActivity(appStartIntent);
		}
	}
	
	public static void clearDebugFlag()
	{
		TheChurchApp.showDebug = false;
	}

	public static boolean shouldShowDebug()
	{
		return TheChurchApp.showDebug;
	}

	//<-- View methods -->//
	public static void markPaused()
	{
		// With no current activity, requestPermission queues requests; the stored time feeds the
		// 12-hour check.
		TheChurchApp.currentActivity = null;
		TheChurchApp.lastPauseTime = AppInfo.now();
	}

	//<-- Static Lifecycle methods -->//	
	public static void release()
	{
		//	wipe retained core (if needed)
		TheChurchApp.setRetained(null);

		//	release audio player
		AudioPlayer.release();
	}
	
	//<-- Post lifecycle methods -->//
	public static void incrementLaunchCount()
	{
		EventLogger.logEvent("TCA", "Incrementing application launches");

		//	increment app launch count
		SharedPreferences prefs = TheChurchApp.getPrefs();
		Editor editor = prefs.edit();
		int launchCount = prefs.getInt("analytics_launch_count", 0);
		// Read, increment and commit: a stored 4 becomes 5, and an absent value goes from 0 to 1.
		// commit writes synchronously.
		editor.putInt("analytics_launch_count", ++launchCount);
		editor.commit();
	}
	
	public static int getLaunchCount()
	{
		// Returns 9999 when isTestBuild is true, otherwise the stored count (0 when unset).
		return TheChurchApp.isTestBuild() ? 9999 : TheChurchApp.getPrefs().getInt("analytics_launch_count", 0);
	}
	
	public static void clearSessionKeys()
	{
		SharedPreferences prefs = TheChurchApp.getPrefs(); 
		Editor editor = prefs.edit();
		
		String[] keys = {"analytics_session_start", "analytics_session_end", "analytics_last_pause", 
				"analytics_event_history", "analytics_log_post"};
		// Only keys that are present are removed, and one commit writes all the removals.
		for(String key : keys)
		{
			if(prefs.contains(key))
			{
				editor.remove(key);
			}
		}
		
		editor.commit();
	}
	
	//<-- Getters -->//
	public static Object getRetained()
	{
		return TheChurchApp.retained;
	}
	
	public static Activity getActivity()
	{
		return TheChurchApp.currentActivity;
	}

	//	a fragment handed to the next activity is kept in the retained slot until it is taken
	public static void setPendingFragment(Fragment fragment) { setRetained(fragment); }
	/**
	 * Returns the retained object only when it is a Fragment, otherwise null; it does not clear
	 * the slot.
	 */
	public static Fragment getPendingFragment() { return retained instanceof Fragment ? (Fragment)retained : null; }

	//	a finishing activity drops what it left in the retained slot
	public static void releaseActivity()
	{
		setRetained(null);
	}

	//	starts the configuration afresh: app instances of an earlier app code are dropped, so the code entered next loads its own setup
	public static void loadConfiguration()
	{
		// Each call removes one instance, and the empty loop ends when a call returns null.
		while(ApplicationInstance.removeCurrentInstance() != null)
		{
		}
	}

    public TheChurchApp()
    {
    	instance = this;

		//	custom URL stream handler
		try
		{
      		// The factory can be set only once per JVM and a second call throws, so the failure is
      		// caught and ignored.
      		URL.setURLStreamHandlerFactory(new RtspStreamHandlerFactory());
      	}
      	catch(Throwable ex)
      	{
      	}
    }

	//<-- Header support methods -->//
	private void addDefaultHeaders()
	{
		//	add common headers
		Date date = new Date();
		// Offset in whole hours: +5:30 gives 19,800,000 / 3,600,000 = 5, which the %03d00 format
		// renders as 00500, and -5 renders as -0500.
		int timeZoneOffset = TimeZone.getDefault().getOffset(date.getTime())/3600000 % 24;

		NetworkUtil.addHeader(new BasicHeader("sap-app-version", "3.4.2"));
		NetworkUtil.addHeader(new BasicHeader("sap-device-language", Locale.getDefault().toString()));
		NetworkUtil.addHeader(new BasicHeader("sap-device-model", Build.MODEL));
		NetworkUtil.addHeader(new BasicHeader("sap-device-os", "Android"));
		NetworkUtil.addHeader(new BasicHeader("sap-device-os-version", Build.VERSION.RELEASE));
		NetworkUtil.addHeader(new BasicHeader("sap-device-type", DeviceUtil.isTablet() ? "tablet" : "handset"));
		NetworkUtil.addHeader(new BasicHeader("sap-device-timezone-offset", String.format("%03d00", timeZoneOffset)));
		NetworkUtil.addHeader(new BasicHeader("sap-user-install-id", AppInfo.getInstallId()));
		//	add resolution
		DisplayMetrics dm = DeviceUtil.getRealMetrics();
		// Short side first keeps the value independent of orientation: 1920 by 1080 in landscape
		// gives 1080x1920.
		String resolution = String.format("%dx%d", Math.min(dm.widthPixels, dm.heightPixels), Math.max(dm.widthPixels, dm.heightPixels));
		NetworkUtil.addHeader(new BasicHeader("sap-device-resolution", resolution));

		String source = getPackageManager().getInstallerPackageName(getPackageName());
		// getInstallerPackageName gives null when no installer is recorded, which is sent as
		// undefined.
		if(source == null)
		{
			source = "undefined";
		}
		NetworkUtil.addHeader(new BasicHeader("sap-package-source", source));

		//	add debug headers (if needed)
		addDebugHeaders();
	}

	private void addDebugHeaders()
	{
		//	add apputility header
		boolean isAppUtility = LanmetraApi.isAppUtilityBuild();
        // The apputility header is added only for utility builds, so its value is always 1 when
        // present.
        if (isAppUtility) {
            NetworkUtil.addHeader(new BasicHeader("sap-app-debug-apputility", isAppUtility ? "1" : "0"));
        }

		//	add build info (when available)
			String buildBranch = "";
			String buildCommit = "";
			if(StringUtils.isNotEmpty(buildBranch))
			{
				NetworkUtil.addHeader(new BasicHeader("sap-app-debug-branch", buildBranch));
				NetworkUtil.addHeader(new BasicHeader("sap-app-debug-commit", buildCommit));
			}
	}

	
	 //<-- Overrides -->//
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Headers go on NetworkUtil here, before any activity's request.
		addDefaultHeaders();
		CastUtil.init();

		//	kick off an initial analytics upload (if needed) after a 30sec delay
		Handler handler = new Handler();
		// The upload of queued analytics items waits 30 seconds after the application is created.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				//	it's safe to transmit item now
				AsyncDataUploader.transmitQueuedItems();
			}
		}, 30000);
	}
}
