/*
 * Keeps a static stack of app instances, each holding one app key's config constants, trigger
 * manager, local cache and color. getInstance finds or appends an instance by key,
 * setCurrentInstance makes one current and drops every instance added after it, and
 * removeCurrentInstance pops the current one. instances.get(0) is treated as the primary app and
 * any later entry as a sub app. loadConfig fills an instance from a JSON config string: it
 * replaces its constants, loads triggers and schedules cache manifest setup.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstance
{
	// A list of sub apps in the order they were started
	private static ArrayList<ApplicationInstance> instances = new ArrayList<ApplicationInstance> ();
	/**
	 * Index into instances of the current instance; -1 means none is chosen, and
	 * getCurrentInstance clamps any out-of-range value to the newest entry.
	 */
	private static int                            currentIndex = -1;

	private String appKey;
	private HashMap<String,String> constants;
	private LocalCache localCache;
	private String color;
	private TriggerManager triggers = null;
	private boolean blockAppLaunch;

	/**
	 * Replaces rather than merges the constants, so keys absent from the new JSON are dropped.
	 */
	private void loadConstants(JSONObject constantsJson) throws JSONException {
		constants.clear();
		for (Iterator<?> iterator = constantsJson.keys(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String value = constantsJson.getString(key);
			constants.put(key, value);
		}
	}

	protected ApplicationInstance(final String appKey)
	{
		this.appKey   = appKey;
		constants = new HashMap<String, String>();
		this.triggers = new TriggerManager();
	}

	public static ApplicationInstance getCurrentInstance()
	{
		// With no instances yet, a default instance with a fixed key is created, so callers always
		// get an instance.
		if (instances.size() == 0)
			instances.add(new ApplicationInstance("YOUR_APP_KEY"));
		// Example: after removeCurrentInstance empties a one-entry list, currentIndex is -1; on
		// the next call a default is added and the index becomes 0.
		if ((currentIndex < 0) || (currentIndex > instances.size() - 1))
			currentIndex = instances.size() - 1;

		return instances.get(currentIndex);
	}

	/**
	 * Searches newest first, so the most recently added instance with this key wins. An unmatched
	 * key appends a new instance without changing currentIndex, so it becomes current only through
	 * setCurrentInstance or the clamp in getCurrentInstance.
	 */
	public static ApplicationInstance getInstance(final String appKey)
	{
		// Try to find an existing instance
		for (int index = instances.size() - 1 ; index >= 0 ; index--)
		{
			ApplicationInstance instance = instances.get(index);
			if (instance.getAppKey().equals(appKey))
				return instance;
		}

		// No? OK, make one
		final ApplicationInstance instance = new ApplicationInstance(appKey);
		instances.add(instance);
		return instance;
	}

	// Removes all sub apps started after this one
	public static void setCurrentInstance(final ApplicationInstance instance)
	{
		ApplicationInstance activeInstance = null;
		// Walks from the end, removing each instance until the target is reached. With [A, B, C]
		// and target A, C and B are removed and currentIndex becomes 0. If the target is absent,
		// the whole list is emptied and currentIndex is left unchanged.
		for (int index = instances.size() - 1 ; index >= 0 ; index--)
		{
			final ApplicationInstance candidate = instances.get(index);
			if (candidate == instance)
			{
				activeInstance = candidate;
				currentIndex   = index;
				break;
			}
			else
			{
				instances.remove(index);
			}
		}

		if (activeInstance != null)
		{
			Log.d("ApplicationInstance",
					String.format("setCurrentInstance:: App Key: %s Is Sub App: %b", activeInstance.getAppKey(), activeInstance.isSubApp()));
			// A stored sessionid constant is handed to NetworkUtil as the sap-session-id header
			// whenever this instance becomes current.
			if (activeInstance.constants.containsKey("sessionid"))
				NetworkUtil.setHeader(new BasicHeader("sap-session-id", activeInstance.constants.get("sessionid")));
		}
	}

	public static ApplicationInstance getPrimaryInstance()
	{
		// With zero or one instance this falls through to getCurrentInstance, which may create the
		// default instance.
		return (instances.size() > 1)? instances.get(0) : getCurrentInstance();
	}

	private void scheduleManifestInit(JSONObject manifest) {
		blockAppLaunch = manifest.optBoolean("block_app_launch", false);
		// Setup runs after 20 seconds normally, or without delay when the manifest asks to block
		// app launch.
		long waitMillis = 20000;
		if (blockAppLaunch)
			waitMillis = 0;

		final String url = manifest.optString("url", null);
		final String key = manifest.optString("hash", null);
		// Fetching the cache here creates it if needed on the calling thread, rather than inside
		// the delayed task.
		final LocalCache cache = getLocalCache();
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 cache.initializePendingManifest(url, key);
			 }
		}, waitMillis);
	}

	public static ApplicationInstance removeCurrentInstance()
	{
		ApplicationInstance instance = null;
		// Example: with three instances and currentIndex 2, the last one is removed and
		// currentIndex becomes 1; with currentIndex -1 nothing is removed and null is returned.
		if (currentIndex >= 0)
		{
			instance = instances.get(currentIndex);
			Log.d("ApplicationInstance", "Removing instance " + instance.getAppKey());
			instances.remove(currentIndex);
			currentIndex--;
		}
		return instance;
	}

	public void setBlockAppLaunch(boolean blockAppLaunch) {
		this.blockAppLaunch = blockAppLaunch;
	}

	public String getConstant(String key)
	{
		String value = null;
		if (key != null) {
			// Loaded constants take priority, and app_version falls back to a fixed string only
			// when no constant supplies it; a null key gives null.
			if ((constants != null) && (constants.get(key) != null))
				value = constants.get(key);
			else if (key.equals("app_version")) {
				value = "3.4.2";
			}
		}
		return value;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getAppKey()
	{
		return appKey;
	}

	public void loadConfig(final String configData) throws JSONException
	{
		final JSONObject   object      = new JSONObject(configData);
		// getJSONObject throws JSONException when constants is missing, so that key is required
		// while cache_manifest and triggers are optional; the throw happens before any field
		// changes.
		final JSONObject   constantsJson = object.getJSONObject("constants");
		if ((constantsJson != null) && (constants != null))
		{
			loadConstants(constantsJson);
		}

		if (object.has("cache_manifest")) {
			final JSONObject manifestObject = object.getJSONObject("cache_manifest");
			if (manifestObject != null)
				scheduleManifestInit(manifestObject);
		}

		if (object.has("triggers")) {
			final JSONArray triggersArray = object.getJSONArray("triggers");
			if (triggersArray != null)
				triggers.loadItems(triggersArray.toString());
		}
	}

	public HashMap<String, String> getConstants() { return constants; }

	public TriggerManager getTriggers() { return triggers; }

	public TriggerManager getTriggerHandler() { return getTriggers(); }

	public boolean isBlockAppLaunch() {
		return blockAppLaunch;
	}

	public boolean isSubApp()
	{
		// The first instance is the primary app and any other is a sub app; with an empty list
		// nothing counts as a sub app.
		return ((instances.size() > 0) && (instances.get(0) != this));
	}

	public LocalCache getLocalCache() {
		// Created on first use and keyed by this instance's app key.
		if (localCache == null)
			localCache = new LocalCache(appKey);
		return localCache;
	}

	public int getParsedColor() {
		// A blank or unset color gives 0; a non-blank string that Color.parseColor can't read
		// throws IllegalArgumentException.
		return LangUtil.isNotBlank(color)? Color.parseColor(color) : 0;
	}
}
