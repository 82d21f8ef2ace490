/*
 * Singleton client that builds setup and feed request URLs, downloads them with AsyncDownloader,
 * and reports results to a ResultCallback or FeedListener. loadSetup and loadFeed resolve a URL
 * and start the download. The outcome goes to handlers that either deliver the result or advance
 * to the next host and call the loader again. The host rotation fields are shared by every setup
 * and feed call on the one instance, and a successful download resets them. A successful setup
 * also installs the configured ApplicationInstance as current, and the URL helpers and constant
 * getters read it afterwards.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.net.AsyncDownloader;
import com.lanmetra.util.net.DownloadListener;
import com.lanmetra.util.net.PostBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public class LanmetraApi
{
	/**
	 * Created lazily by getInstance, so every caller shares the retry state below.
	 */
	private static LanmetraApi instance = null;
	/**
	 * Subdomains used in turn by buildSetupUrl; the array length caps the number of attempts
	 * before an error is reported.
	 */
	private static final String[] hosts = new String[] {"api", "api1", "api2"};
	private int hostIndex = 0;
	/**
	 * Failures since the last reset; nextHost compares it with hosts.length.
	 */
	private int attemptCount = 0;
	private Boolean allHostsFailed;
	/**
	 * Shared by all formatting calls. The constructor sets it to the device's default zone, so the
	 * Z field prints that zone's offset, such as +0100.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); 
	
	private LanmetraApi ()
	{
		// Needed before any failure handler runs, because allHostsFailed is a boxed Boolean that
		// stays null until set, and the handlers unbox it.
		reset();
		dateFormat.setTimeZone(TimeZone.getDefault());
		
		// Logging device information for reference into logcat...
		Log.d("ChurchApp", "android.os.Build.DEVICE: " + Build.DEVICE);
		Log.d("ChurchApp", "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
		Log.d("ChurchApp", "android.os.Build.MODEL: " + Build.MODEL);
		Log.d("ChurchApp", "android.os.Build.PRODUCT: " + getProductName());
		Log.d("ChurchApp", "android.os.Build.BRAND: " + Build.BRAND);
		Log.d("ChurchApp", "android.os.Build.DISPLAY: " + Build.DISPLAY);
		Log.d("ChurchApp", "android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
	}
	
	public static LanmetraApi getInstance ()
	{
		if (instance == null)
		{
			instance = new LanmetraApi();
		}
		return instance;
	}
	
	/**
	 * Uses a local setup asset when getOfflineSetupPath finds one. Otherwise it builds the remote
	 * URL with hosts[hostIndex] as the subdomain, so a retry after nextHost targets another host.
	 * Both forms pass through appendReferrerKey.
	 */
	private String buildSetupUrl (String appKey)
	{
		String setupUrl = getOfflineSetupPath();
		
		if (setupUrl == null) 
		{
			setupUrl = String.format("http://%s.churchapp-platform.example/apps/%s/setup?device=%s&v=android_tca_%s&%s&launches=%d&appkey=%s&key=%s_%s&os_v=%s&date=%s", hosts[hostIndex], appKey, getProductName(), "3.4.2", buildUserParams(), TheChurchApp.getLaunchCount(), appKey, "YOUR_API_KEY", appKey, Build.VERSION.RELEASE, formatLaunchDate());
		}
		
		setupUrl = appendReferrerKey(setupUrl);
		return setupUrl;
	}
	
	/**
	 * A bundled asset found by findCachedFile wins and gets the referrer key. Otherwise, if the
	 * current instance has a wrapper_url constant, the feed URL is URL-encoded into its
	 * destination parameter. With no wrapper, the raw feed URL is returned unchanged. hostIndex is
	 * not part of any of these, so a retry repeats the same request.
	 */
	private String resolveFeedUrl (String feedUrl, String handler)
	{
		String resolvedUrl = null;
		String wrapperUrl = null;
		
		resolvedUrl = findCachedFile(feedUrl);
		if (resolvedUrl == null) 
		{
			resolvedUrl = feedUrl;
			wrapperUrl = ApplicationInstance.getCurrentInstance().getConstants().get("wrapper_url");
			if (wrapperUrl != null) 
			{
				resolvedUrl = String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&date=%s&handler=%s", wrapperUrl, urlEncode(resolvedUrl), getProductName(), "3.4.2", buildUserParams(), "YOUR_APP_KEY", "YOUR_API_KEY", "YOUR_APP_KEY", Build.VERSION.RELEASE, formatLaunchDate(), urlEncode(handler));
				resolvedUrl = appendReferrerKey(resolvedUrl);
			}
		}
		else
		{
			resolvedUrl = appendReferrerKey(resolvedUrl);
		}
		
		return resolvedUrl;
	}
	
	/**
	 * Retries loadSetup until nextHost marks every host as tried, then passes the last exception
	 * to the callback.
	 */
	private void onSetupFailed (Exception e, String appKey, ResultCallback callback)
	{
		nextHost();
		if (!allHostsFailed)
		{
			loadSetup(appKey, callback);
		}
		else
		{
			callback.onError(e);
		}
	}
	
	private void onFeedFailed (Exception e, String feedUrl, String handler, FeedListener listener)
	{
		onFeedFailed(e, feedUrl, handler, listener, null);
	}
	
	/**
	 * With three hosts, a feed is requested at most three times before FeedLoadError. The PostBody
	 * is passed along so every retry sends the same body.
	 */
	private void onFeedFailed (Exception e, String feedUrl, String handler, FeedListener listener, PostBody body)
	{
		Log.d("ChurchApp", "Failed to download feed: " + feedUrl + " ERROR: " + e.toString());
		nextHost();
		if (!allHostsFailed)
		{
			loadFeed(feedUrl, handler, listener, body);
		}
		else
		{
			listener.FeedLoadError(e);
		}
	}
	
	private void onFeedDownloaded (String feedXml, FeedListener listener)
	{
		Log.d("ChurchApp", "Downloaded feed: " + "\n" + feedXml);
		// Clears the retry state so the next setup or feed call starts from the first host with a
		// full set of attempts.
		reset();
		listener.FeedLoaded(feedXml);
	}

	/**
	 * A JSONException, from loadConfig or from the missing structure_url check, goes to
	 * callback.onError and ends the method. Otherwise the structure_url constant is handed to
	 * callback.onResult.
	 */
	private void handleSetupResult (String result, String appKey, ResultCallback callback)
	{
		String structureUrl;
		ApplicationInstance appInstance;
		try
		{
			appInstance = ApplicationInstance.getInstance(appKey);
			
			boolean isSubApp = appInstance.isSubApp();
			if (!isSubApp)
			{
				// Sub-app setups leave the retry state untouched.
				reset();
			}
			
			appInstance.loadConfig(result);
			
			// Set the local cache delegate.
			LocalCache localCache = appInstance.getLocalCache();
			localCache.setDelegate(callback);
			
			// Ensure the structure URL is present.
			if (!appInstance.getConstants().containsKey("structure_url"))
			{
				throw new JSONException("Setup result for appKey \"" + appKey + "\" does not contain structure_url");
			}
			
			// Store the result as the current app instance.
			ApplicationInstance.setCurrentInstance(appInstance);
			
			// Register for push notifications...
			if (!isLife360Build() && !isSubApp)
			{
				// Launch counting and push registration happen only for a top-level app.
				// Registration also needs a push token URL and device support.
				TheChurchApp.incrementLaunchCount();
				String pushTokenUrl = LanmetraApi.getInstance().getPushTokenUrl();
				if (pushTokenUrl != null && AppInfo.isPushSupported(TheChurchApp.getContext()))
				{
					PushUtil.registerForPush();
				}
			}
		}
		catch (JSONException e)
		{
			callback.onError(e);
			return;
		}
		
		structureUrl = appInstance.getConstants().get("structure_url");
		callback.onResult(structureUrl);
	}
	
	/**
	 * Needs a current instance with a non-null app key, since that key is compared below.
	 */
	public static void addDiagnostics (List<Pair<String, String>> map)
	{
		ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
		String currentAppKey = appInstance.getAppKey();
		// Called only so the singleton exists; the return value is discarded.
		getInstance();
		map.add(Pair.create("app build version", Build.VERSION.RELEASE));
		map.add(Pair.create("app key", "YOUR_APP_KEY"));
		 // The current key is listed only when it differs from the built-in key literal.
		 if (!currentAppKey.equals("YOUR_APP_KEY")) { map.add(Pair.create("current app key", currentAppKey)); }
		 HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		 if (constants.containsKey("push_token_url"))
		 {
			 map.add(Pair.create("push_token_url", constants.get("push_token_url")));
		 }
	}
	
	private String findCachedFile(String feedUrl)
	{
		String offlineFeedBaseUrl = "";
		String result = null;
		
		if (offlineFeedBaseUrl != null)
		{
			String s = String.format("%s/%s", offlineFeedBaseUrl, feedUrl);
			if (NetUtil.isAssetFile(s)) 
			{
				result = s;
			}
		}
	
		return result;
	}
	
	/**
	 * Encodes as UTF-8 form data. If that encoding is unavailable, the text is returned as it is.
	 */
	private String urlEncode (String content)
	{
		String result;
		try
		{
			result = URLEncoder.encode(content, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			result = content.toString();
		}
		return result;
	}
	
	/**
	 * Returns s unchanged when the build check is false and either no current instance exists or
	 * its key equals the built-in key. Otherwise every occurrence of the built-in key is replaced
	 * with the current key, and referrerkey is appended with the built-in key. Example with
	 * built-in K and current C: "/a?appkey=K" becomes "/a?appkey=C&referrerkey=K".
	 */
	private String appendReferrerKey (String s) 
	{
		String appendKey = "YOUR_APP_KEY";
		ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
		
		if (!isLife360Build() &&
			(appInstance == null ||
			appInstance.getAppKey().equals(appendKey)))
		{
			return s;
		}
		
		String appKey = appendKey;
		if (appInstance != null)
		{
			appKey = appInstance.getAppKey();
		}
		
		s = s.replace(appendKey, appKey);
		if (s.contains("?")) 
		{
			s = String.format("%s&referrerkey=%s", s, appendKey);
		}
		else
		{
			s = String.format("%s?referrerkey=%s", s, appendKey);
		}
		
		return s;
	}
	
	public static Boolean isLife360Build ()
	{
		return "apputility".equals("partnerbuild");
	}
	
	public static Boolean isAppUtilityBuild ()
	{
		return "apputility".equals("riversidechapel");
	}
	
	/**
	 * Trace with three hosts: the first and second failures move hostIndex to 1 and then 2. The
	 * third failure sets attemptCount to 3 and marks allHostsFailed, so each host is tried once.
	 */
	private void nextHost ()
	{
		int len = hosts.length;
		attemptCount++;
		if (len <= attemptCount)
		{
			allHostsFailed = true;
		}
		else
		{
			hostIndex = (hostIndex + 1) % len;
		}
	}
	
	private void reset ()
	{
		attemptCount = 0;
		hostIndex = 0;
		allHostsFailed = false;
	}
	
	private String getProductName ()
	{
		return Build.PRODUCT.replaceAll(" ", "_");
	}
	
	/**
	 * Returns the joined path only when it names an existing asset. Otherwise it returns null, and
	 * buildSetupUrl falls back to the remote URL.
	 */
	private String getOfflineSetupPath ()
	{
		String result = null;
		String offlineSetupPath = "";
		String offlineSetupFile = "";
		if (offlineSetupPath != null && offlineSetupFile != null)
		{
			String s = String.format("%s/%s", offlineSetupPath, offlineSetupFile);
			Log.d("ChurchApp", "Checking to see if offline setup file exists: " + s);
			if (NetUtil.isAssetFile(s))
			{
				result = s;
			}
		}
		return result;
	}
	
	/**
	 * The install id is always sent, and uid is prepended only when it exists. For example, with
	 * no user id the result is just "suiid=<install id>".
	 */
	private String buildUserParams ()
	{
		String result;
		
		String uid = AppInfo.getUserId();
		String suiid = AppInfo.getInstallId();
		
		if (uid != null)
		{
			result = String.format("uid=%s&suiid=%s", uid, suiid);
		}
		else
		{
			result = String.format("suiid=%s", suiid);
		}
		
		return result;
	}
	
	private String formatLaunchDate ()
	{
		Date launchDate = AppInfo.getLaunchDate();
		return dateFormat.format(launchDate);
	}
	
	/**
	 * A null or empty key skips the download but still goes through onSetupFailed. That calls back
	 * here with a null key until all hosts are counted, so the error is reported after three
	 * passes.
	 */
	public void loadSetup (final String appKey, final ResultCallback callback)
	{
		if (StringUtils.isNullOrEmpty(appKey))
		{
			onSetupFailed(new Exception("App Key Missing"), null, callback);
		}
		else
		{
			final String setupUrl = buildSetupUrl(appKey);
			
			Log.d("ChurchApp", "Making API setup call: " + setupUrl);
			
			final LanmetraApi api = this;
			new AsyncDownloader(new DownloadListener() {

				@Override
				public void onError (Exception e)
				{
					api.onSetupFailed(e, appKey, callback);
				}

				@Override
				public void onSuccess (byte[] result)
				{
					// The bytes are decoded with the platform default charset.
					api.handleSetupResult(new String(result), appKey, callback);
				}
				
			}).start(setupUrl);
		}
	}
	
	public void loadFeed (final String feedUrl, final String handler, final FeedListener listener)
	{
		loadFeed(feedUrl, handler, listener, null);
	}
	
	public void loadFeed (final String feedUrl, final String handler, final FeedListener listener, final PostBody body)
	{
		// An empty URL follows the same retry path as a failed download, so FeedLoadError arrives
		// only after every host attempt is counted.
		if (feedUrl == null || feedUrl.equals("")) { onFeedFailed(new Exception("Feed URL cannot be empty!"), feedUrl, handler, listener); return; }
		
		final String resolvedUrl = resolveFeedUrl(feedUrl, handler);
		
		Log.d("ChurchApp", "Making API feed call: " + resolvedUrl);
		
		final LanmetraApi api = this;
		new AsyncDownloader(new DownloadListener() {

			@Override
			public void onSuccess (byte[] result)
			{
				api.onFeedDownloaded(new String(result), listener);
			}

			@Override
			public void onError (Exception e)
			{
				api.onFeedFailed(e, feedUrl, handler, listener, body);
			}
			
		}).startWithBody(resolvedUrl, null, body);
	}
	
	public String getCallbackUrl ()
	{
		return ApplicationInstance.getCurrentInstance().getConstants().get("callback_url");
	}
	
	/**
	 * Reads the feed from LocalCache instead of the network. A hit goes through onFeedDownloaded,
	 * which also resets the retry state. The error text says "key" for a null name and "file" when
	 * nothing is cached.
	 */
	public void loadCachedFeed (final String feedName, final String handler, FeedListener listener)
	{
		byte[] bytes = null;
		if (feedName != null)
		{
			bytes = LocalCache.getCachedFile(feedName);
		}
		if (bytes != null)
		{
			onFeedDownloaded(new String(bytes), listener);
		}
		else
		{
			final String type = feedName==null?"key":"file";
			String message = String.format("Feed cache %s should not be empty!", type);
			listener.FeedLoadError(new Exception(message));
		}
	}
	
	public String getSettingsUrl ()
	{
		return ApplicationInstance.getCurrentInstance().getConstants().get("settings_url");
	}
	
	/**
	 * Returns null unless feature_notifications is exactly "1". A null here also skips push
	 * registration during setup.
	 */
	public String getPushTokenUrl ()
	{
		String result = null;
		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		if ("1".equals(constants.get("feature_notifications"))) 
		{
			result = constants.get("push_token_url");
		}
		
		return result;
	}
}
