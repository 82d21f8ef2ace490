/*
 * Base feed handler that fetches a feed by URL or cache key through the LanmetraApi singleton,
 * passing itself as the FeedListener, then fills its own fields from the reply. FeedLoaded sends
 * XML to the parser from getParser and other text to parseJson, whose Gson builder returns this
 * same instance so the JSON lands in the current object. dataState goes from NOT_LOADED to
 * DOWNLOADING in loadData, then to DOWNLOAD_COMPLETE or DOWNLOAD_FAILED. Static CreateHandler
 * methods pick a subclass from a JSON type field and fill it the same way.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.net.PostBody;
import com.lanmetra.util.xml.ShareItemTypeAdapter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for handlers. Contains methods to download and parse feed
 * content.
 */
public class ActionHandler implements FeedListener {
	
	// Constants
	public enum DataState { NOT_LOADED, DOWNLOADING, DOWNLOAD_COMPLETE, DOWNLOAD_FAILED; }
	
	// JSON keys
	public static final String JSON_KEY_SETTINGS_URL = "settingsUrl";
    public static final String JSON_KEY_HANDLER = "handler";
    public static final String JSON_KEY_URL = "url";
    
	private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_VALUE_CONTENT = "content";
	
    public static final String TAG = "ActionHandler";
    
    @Expose
    @SerializedName(JSON_KEY_URL)
    protected Uri feedUri = null;
    
    /**
     * Serialized by toJson but never set by Gson parsing, so parsing leaves it at its current
     * value.
     */
    @Expose(deserialize=false)
    @SerializedName(JSON_KEY_HANDLER)
    protected String handlerName = null;
    
    /**
     * When set, loadData fetches through loadCachedFeed with this key and ignores the URL.
     */
    @Expose
    @SerializedName("assetKey")
    public String feedCacheKey = null;
    
    @Expose
    public HashMap<String, String> headers = null;
    
    /**
     * Not exposed to Gson, so it is never read from or written to JSON.
     */
    public DataState dataState = DataState.NOT_LOADED;
    
    // Static methods
    
    public static ActionHandler createSapActionItem(Uri sapUri) {
    	ActionHandler actionItem = null;
    	// Only URIs that NetworkUtil accepts are decoded; the first path segment must hold
    	// URL-safe Base64 of one handler JSON object.
    	if (NetworkUtil.isSapUri(sapUri) || NetworkUtil.isLanmetraUri(sapUri)) {
	    	List<String> pathSegments = sapUri.getPathSegments();
			String encoded64Text = null;
			if (pathSegments != null && pathSegments.size() > 0)
				encoded64Text = pathSegments.get(0);
			
			String jsonText = null;
			
			try {
				// A missing segment or bad Base64 throws here; the exception is swallowed and the
				// method returns null.
				jsonText = new String(Base64.decode(encoded64Text, Base64.URL_SAFE));
			} catch (Exception e) { }
			
			if (StringUtils.isNotEmpty(jsonText)) {
				
				// Wrap the object in array notation
				jsonText = String.format("[%s]", jsonText);
				
				try {
					actionItem = ActionHandler.CreateHandler(jsonText);
				} catch (Exception e) { }
				
				// Anything that is not a NavigationHandler, including a failed parse, gives null.
				if (actionItem == null || !(actionItem instanceof NavigationHandler)) {
					actionItem = null;
				}
			}
    	}
    	
    	return actionItem;
    }
    
    public static ActionHandler CreateHandler(JsonObject handlerJson) {
		ActionHandler handler = null;
		
		if (handlerJson != null) {
			String type = StringUtils.getString(handlerJson, JSON_KEY_TYPE);
			// Only "content" selects ContentHandler; any other or missing type falls through to
			// NavigationHandler.
			if (JSON_VALUE_CONTENT.equals(type)) {
				handler = ContentHandler.CreateHandler(handlerJson);
			} else {
				// Default to navigation
				handler = NavigationHandler.CreateHandler(handlerJson);
			}
		}
		
		return handler;
	}
    
    // Public methods
	
	public int describeContents() { return 0; }

    /**
     * Matches only the same runtime class with equal handler names, feed sources and cache keys
     * under TextUtil.equalsSafe; a null argument gives false.
     */
    public boolean equals(ActionHandler handler) {
    	boolean equal = false;
    	
    	if (handler != null) {
    		equal = getClass().equals(handler.getClass())
    		    	&& TextUtil.equalsSafe(getHandlerName(), handler.getHandlerName())
    	    		&& TextUtil.equalsSafe(getFeedSource(), handler.getFeedSource())
    	    		&& TextUtil.equalsSafe(feedCacheKey, handler.feedCacheKey);
    	}
    	
    	return equal;
    }
	
    public String getFeedSource() {
		return (getFeedUri() != null) ? getFeedUri().toString() : "";
	}
    
    public Uri getFeedUri() {
		return feedUri;
	}
	
	public String getHandlerName() {
		return handlerName;
	}
	
	public PostBody getHttpURLConnectionOptions() {
		return null;
	}
	
	public ContentParser getParser() {
		return null;
	}
	
	public boolean hasData() {
		return dataState == DataState.DOWNLOAD_COMPLETE;
	}
	
	public boolean loadData() {
		boolean started = false;
		
		// With neither a URL nor a cache key there is nothing to fetch, so the state fails at
		// once.
		if (feedUri != null || feedCacheKey != null) {
			String url = (feedUri != null) ? feedUri.toString() : null;
			started = loadData(url);
		} else {
			dataState = DataState.DOWNLOAD_FAILED;
		}
		
		return started;
	}
	
	public boolean loadData(String url) {
		boolean started = true;
		
		if (url != null || feedCacheKey != null) {
			// Make sure we have not already started downloading data
			if (dataState != DataState.DOWNLOADING && dataState != DataState.DOWNLOAD_COMPLETE) {
				// Set before the API call, so a repeat call during or after the download does
				// nothing; in that case the method still returns true.
				dataState = DataState.DOWNLOADING;
				LanmetraApi api = LanmetraApi.getInstance();
				if (feedCacheKey != null) {
					api.loadCachedFeed(feedCacheKey, getHandlerName(), this);
				} else {
					api.loadFeed(url, getHandlerName(), this, getHttpURLConnectionOptions());
				}
			}
		} else {
			dataState = DataState.DOWNLOAD_FAILED;
			started = false;
		}
		
		return started;
	}
	
	public GsonBuilder createGsonBuilder() {
		final ActionHandler self = this;
		return (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(ShareItemTypeAdapter.factory)
				.registerTypeAdapter(getClass(), new InstanceCreator<ActionHandler>() {
					@Override
					public ActionHandler createInstance(Type type) {
						// Returning this makes Gson deserialize into the handler itself, which is
						// why parseJson and CreateHandler(String) ignore what fromJson returns.
						return self;
					}
				});
	}
	
    protected void onParseCompleted() {
    	dataState = DataState.DOWNLOAD_COMPLETE;
    }
    
	public boolean parseJson(String json) {
		GsonBuilder gsonBuilder = createGsonBuilder();
		gsonBuilder.registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY);
		Gson gson = gsonBuilder.create();
		
		gson.fromJson(json, this.getClass());
		
		return true;
	}
    
    public void readFromParcel(Parcel in) {
    	feedCacheKey = in.readString();
    	dataState = Enum.valueOf(DataState.class, in.readString());
    }
	
	public String toJson() {
		GsonBuilder gsonBuilder = createGsonBuilder();
		Gson gson = gsonBuilder.create();
		return gson.toJson(this);
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		String feedUriStr = (feedUri != null) ? feedUri.toString() : null;		
		dest.writeString(handlerName);
		dest.writeString(feedUriStr);
		dest.writeString(feedCacheKey);
		dest.writeString(dataState.name());
	}
	
    // Interface implementations
	
	public static ActionHandler CreateHandler(String jsonText) {
		ActionHandler actionHandler = null;
		try {
			JsonParser parser = new JsonParser();
			JsonArray handlerArray = parser.parse(jsonText).getAsJsonArray();
			// Stops at the first element that yields a handler; for [{"type":"content"},{}] only
			// the first object is used.
			for (int i = 0; i < handlerArray.size() && actionHandler == null; i++) {
				JsonObject handlerJson = handlerArray.get(i).getAsJsonObject();
				actionHandler = CreateHandler(handlerJson);
				if (actionHandler != null) {
					GsonBuilder gsonBuilder = actionHandler.createGsonBuilder();
					gsonBuilder.registerTypeAdapterFactory(HandlerTypeAdapter.FACTORY);
					Gson gson = gsonBuilder.create();
					
					// Any exception, such as non-array text or a non-object element, is swallowed
					// below and the handler built so far, possibly null, is returned.
					gson.fromJson(handlerJson, actionHandler.getClass());
				}
			}
		} catch (Exception e) { }
		
		return actionHandler;
	}
	
	@Override
	public void FeedLoaded(String data) {
		boolean success = false;
		Exception exception = null;
		
		try {
			// XML with no parser leaves success false with no exception, so FeedLoadError gets a
			// new empty Exception.
			if (StringUtils.isXml(data)) {
				ContentParser parser = getParser();
				if (parser != null) {
					parser.parse(data, this);
					success = true;
				}
			} else {
				success = parseJson(data);
			}
		} catch (Exception e) { exception = e; }

		// Call the appropriate callback when the feed is loaded
		if (success) {
			onParseCompleted();
		} else {
			FeedLoadError((exception != null) ? exception : new Exception());
		}
	}

	@Override
	public void FeedLoadError(Exception ex) {
		ex.printStackTrace();
		Log.e(TAG, "Feed Load Error: " + ex.toString());
		// Only DOWNLOADING and DOWNLOAD_COMPLETE block loadData, so a failed handler can be loaded
		// again.
		dataState = DataState.DOWNLOAD_FAILED;
	}
}
