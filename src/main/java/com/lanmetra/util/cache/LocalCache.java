package com.lanmetra.util.cache;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.ResultCallback;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.ImageUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cache.CacheItem.CacheItemType;
import com.lanmetra.util.net.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps three manifests: active, pending, and a bundled default. A new manifest is downloaded as
 * pending and only becomes active once all its items are present and valid.
 */
public class LocalCache implements Downloader.DownloadCallback
{
	private static final String TAG = "LocalCache";
	
	private static final String DIR = "LocalCache";
	
	private static final String FILENAME_MANIFEST = "cache.json";
	
	private static final String FILE_LOCALCACHE_SCHEME = "file";
	private static final String FILE_LOCALCACHE_DEFAULT = "defaultCache.json";
	
	/**
	 * Preference keys are formatted with appKey so each app instance tracks its own manifest
	 * hashes.
	 */
	private static final String FORMAT_KEY_LOCALCACHE_HASH_ACTIVE = "localCacheHashActive_%s";
	private static final String FORMAT_KEY_LOCALCACHE_HASH_PENDING = "localCacheHashPending_%s";
	
	private String appKey;
	private CacheManifest manifestActive;
	private CacheManifest manifestPending;
	private CacheManifest manifestDefault;
	private ResultCallback setupDelegate;
	private int pendingDownloads = 0;
	
	public LocalCache(String appKey)
	{
		this.setupDelegate = null;
		this.appKey = appKey;
		
		initializeCache();
	}
	
	/**
	 * The pending hash is promoted in preferences before the in-memory swap, so a later launch
	 * loads the new manifest even if the swap below is skipped.
	 */
	private void activatePendingManifest()
	{
		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor e = prefs.edit();
		
		e.putString(getActiveHashKey(), prefs.getString(getPendingHashKey(), null));
		e.remove(getPendingHashKey());
		e.commit();
		
		ApplicationInstance app = ApplicationInstance.getCurrentInstance();
		
		// The in-memory manifest swaps only while launch is blocked; otherwise the new manifest
		// takes effect on the next initializeCache.
		if (app.isBlockAppLaunch()) {
		    app.setBlockAppLaunch(false);
		
		    manifestActive = manifestPending;
		    manifestPending = null;
		
		    manifestActive.index();
		
		    if (setupDelegate != null) {
		        setupDelegate.onToggle(true);
		    }
		}
	}
	
	/**
	 * Reports "none" for hashes that are not stored.
	 */
	public static void debugAppendCacheData(List<Pair<String, String>> data) {
	    LocalCache lc = ApplicationInstance.getCurrentInstance().getLocalCache();
	    SharedPreferences prefs = TheChurchApp.getPreferences();
	    
	    data.add(Pair.create("active manifest hash", prefs.getString(lc.getActiveHashKey(), "none")));
        data.add(Pair.create("pending manifest hash", prefs.getString(lc.getPendingHashKey(), "none")));
	}
	
	/**
	 * Queues downloads for every invalid item of the pending manifest and activates it at once if
	 * nothing needs downloading.
	 */
	private void downloadPendingManifestItems()
	{
		if (manifestPending.cacheItems == null)
		{
			pendingManifestFailed();
		}
		else
		{
			// Starting at 1 keeps onDownloadComplete from reaching zero while items are still
			// being enqueued; the decrement below releases it.
			pendingDownloads = 1; // Count the manifest file as a download item.
	
			for (CacheItem cacheItem : manifestPending.cacheItems)
			{
				if (!cacheItem.validate())
				{
					pendingDownloads++;
					
					// Enqueue the download.
					String localPath = getFilePathForCacheItem(cacheItem);
					Downloader.enqueueToPath(cacheItem.url, cacheItem.hash, this, localPath);
				}
			}
	
			// Still 1 means no item was enqueued.
			if (pendingDownloads == 1)
			{
				// The only pending download is the remaining manifest item.
				activatePendingManifest();
			}
			
			// Offsets the manifest slot so the count equals the outstanding item downloads.
			pendingDownloads--;
		}
	}
	
	private String getActiveHashKey()
	{
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_ACTIVE, appKey);
	}
	
	private static InputStream getCacheItemStream(CacheItem cacheItem) throws IOException
	{
		InputStream s = null;
		
		if(cacheItem != null) {
			// Offline URLs with no file on disk are read from the app assets; everything else is
			// read from the download dir as "<key>_<hash>".
			if(!FileUtil.fileExists(cacheItem.url) && NetUtil.isOfflineUrl(cacheItem.url)) {
				
				String resolved = NetUtil.resolvePath(cacheItem.url);
				
				s = TheChurchApp.getContext().getAssets().open(resolved);
			} else {
				// Downloads in this class are named as "<key>_<hash>"
				String localPath = String.format("%s/%s_%s", Downloader.getDownloadDir(LocalCache.class), cacheItem.key, cacheItem.hash);
				
				s = new FileInputStream(localPath);
			}
		}
		
		// Null when cacheItem is null.
		return s;
	}
	
	public static Bitmap getCachedBitmap(String assetKey, int targetWidth)
	{
		Bitmap b = null;
		
		final CacheItem ci = getCachedItem(assetKey, CacheItemType.Image);
		if (ci != null && ci.imageSet != null) {
			// Chooses among the image set sizes for targetWidth; null means no match and no bitmap
			// is returned.
			URL imageUrl = ci.imageSet.getOptimalUrlForWidth(targetWidth); // Get an appropriate bitmap url for the target width.
		
			if (imageUrl != null) {
				// Set the cache item file path in order to create the bitmap stream source.
				ci.url = getFilePathForImageUrl(imageUrl);
				
				b = ImageUtil.AsyncImageUtil.decodeStream(new ImageUtil.AsyncImageUtil.BitmapStreamSource() {
					
					@Override
					public InputStream getBitmapStream() throws IOException {
						return getCacheItemStream(ci);
					}
				}, targetWidth);
			}
		}
		
		return b;
	}
	
	public static int getCachedColor(String assetKey)
	{
		CacheItem ci = getCachedItem(assetKey, CacheItemType.Color);
		// Returns 0 when no color item exists; a malformed color string makes parseColor throw.
		int c = ci == null ? 0 : Color.parseColor(ci.color);
		
		return c;
	}
	
	public static byte[] getCachedFile(String assetKey)
	{
		byte[] data = null;
		
		CacheItem ci = getCachedItem(assetKey, CacheItemType.File);
		
		try {
			InputStream s = getCacheItemStream(ci);
			
			if(s != null) {
				// Whole-stream read relies on available() returning the full length; any failure
				// yields null.
				data = new byte[s.available()];
				s.read(data, 0, s.available());
				s.close();
			}
		} catch (Exception e)
		{
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Retrieves a cached item by its asset key and type.
	 * Looks for the item in the active manifest, then the default manifest.
	 * If this is a sub app, gets the primary app's manifest and uses its item if marked isGlobal=true or if no item was found.
	 * @param assetKey The asset key of the item.
	 * @param cacheItemType The type of the item.
	 * @return Returns the CacheItem from the manifest, if found and meets search requirements. Null otherwise.
	 */
	private static CacheItem getCachedItem(String assetKey, CacheItemType cacheItemType)
	{
		// Lookup order is active manifest, then default manifest, then, for sub apps, the primary
		// app's active manifest, which wins when its item is global or nothing else was found.
		ApplicationInstance app = ApplicationInstance.getCurrentInstance();
		LocalCache lc = app.getLocalCache();
		
		CacheItem ci = lc.manifestActive != null ?
				getCachedItem(assetKey, cacheItemType, lc.manifestActive.indexedItems) :
				null;
		
		// Fall back to the app default manifest if the active manifest did not resolve the item.
		ci = ci != null ? ci : lc.manifestDefault != null ?
				getCachedItem(assetKey, cacheItemType, lc.manifestDefault.indexedItems) :
				null;
		
		if(app.isSubApp()) {
			
			// Substitute the primary app active manifest items into request.
			CacheManifest primaryManifest =
					ApplicationInstance.getPrimaryInstance().getLocalCache().manifestActive;
			
			CacheItem sharedItem = primaryManifest != null ?
					getCachedItem(assetKey, cacheItemType, primaryManifest.indexedItems) :
					null;
			
			if(sharedItem!=null && (ci==null || sharedItem.isGlobal)) {
				ci = sharedItem;
			}
		}
		
		return ci;
	}
	
	/**
	 * A key present with a different type counts as not found.
	 */
	private static CacheItem getCachedItem(final String assetKey, final CacheItemType cacheItemType, HashMap<String, CacheItem> indexedItems)
	{
		CacheItem foundItem = null;
		
		if (indexedItems != null && indexedItems.containsKey(assetKey)) {
			CacheItem ci = indexedItems.get(assetKey);
			
			if (ci.itemType == cacheItemType) {
				foundItem = ci;
			}
		}
		
		return foundItem;
	}
	
	/**
	 * Offline URLs are used as-is; downloaded items live at "<dir>/<key>_<hash>", so a changed
	 * hash gives a new file name and stale copies are never reused.
	 */
	public static String getFilePathForCacheItem(CacheItem ci)
	{
		String filePath = null;
		
		if(ci != null) {
			// Include the file hash in the filename.
			filePath = NetUtil.isOfflineUrl(ci.url) ? ci.url :
				String.format("%s/%s_%s", Downloader.getDownloadDir(LocalCache.class), ci.key, ci.hash);
		}
		
		return filePath;
	}
	
	/* Returns the local loading path for the image url. */
	public static String getFilePathForImageUrl(URL url)
	{
		// Strips one leading slash so the path is relative, e.g. "/img/a.png" becomes "img/a.png".
		String filepath = url.getPath().replaceFirst("^\\/", "");
		
		return filepath;
	}
	
	private static String getFilePathForManifest(String manifestHashKey)
	{
		SharedPreferences prefs = TheChurchApp.getPreferences();
		
		// Include the manifest hash value in the manifest filename.
		String manifestHash = prefs.getString(manifestHashKey, null);
		
		// With no stored hash the name ends in "_null"; that file normally does not exist, so
		// loadManifest returns null.
		String localPath = String.format("%s/%s_%s", Downloader.getDownloadDir(LocalCache.class), FILENAME_MANIFEST, manifestHash);
		
		return localPath;
	}
	
	private String getPendingHashKey()
	{
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_PENDING, appKey);
	}
	
	/**
	 * Default manifest items get "LocalCache/" prefixed to their url so they resolve inside the
	 * bundled asset directory.
	 */
	private void initializeCache()
	{
		manifestDefault = loadDefaultManifest();
	
		if (manifestDefault != null)
		{
			// Load the default items from the asset directory.
			for (CacheItem ci : manifestDefault.cacheItems)
			{
				ci.url = String.format("%s/%s", DIR, ci.url);
			}
	
			manifestDefault.index();
		}
	
		manifestActive = loadManifest(getActiveHashKey());
		
		if (manifestActive != null)
		{
			manifestActive.index();
		}
	}
	
	private CacheManifest loadDefaultManifest()
	{
		CacheManifest m = null;
	
		try 
		{
			InputStream s = TheChurchApp.getContext().getAssets().open(String.format("%s/%s", DIR, FILE_LOCALCACHE_DEFAULT));
			m = parseManifest(s);
			s.close();
		} 
		catch (Exception e)
		{
			m = null;
		}
	
		return m;
	}
	
	private CacheManifest loadManifest(String manifestHashKey)
	{
		CacheManifest m = null;
	
		String manifestPath = getFilePathForManifest(manifestHashKey);
		if (manifestPath != null)
		{
			try
			{
				InputStream s = new FileInputStream(manifestPath);
				m = parseManifest(s);
				s.close();
			} 
			catch (Exception e)
			{
				m = null;
			}
		}
	
		return m;
	}
	
	/**
	 * Returns lowercase hex MD5, two digits per byte, or null on failure.
	 */
	public static String md5Hash(byte[] data) {
		String md5 = null;
		byte[] hash = null;
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			if (digest != null)
			{
				digest.update(data);
				hash = digest.digest();
			}
		} catch (Exception ex)
		{
			hash = null;
		}
	
		if (hash != null)
		{
			StringBuilder md5Buffer = new StringBuilder();
			for (byte b : hash)
			{
				// %02x on a byte prints its unsigned two-digit form, e.g. -1 becomes "ff".
				md5Buffer.append(String.format("%02x", b));
			}
	
			md5 = md5Buffer.toString();
		}
	
		return md5;
	}
	
	private CacheManifest parseManifest(InputStream s) throws IOException
	{
		byte[] fileData = new byte[s.available()];
		s.read(fileData, 0, s.available());
	
		// The String(byte[]) constructor decodes using the platform default charset.
		CacheManifest m = parseManifest(new String(fileData));
	
		return m;
	}
	
	private CacheManifest parseManifest(String jsonData)
	{
		CacheManifest m = null;
	
		if (jsonData != null)
		{
			GsonBuilder gsonb = new GsonBuilder();
            // Only @Expose fields are read, so fields like CacheItem.imageSet stay unset by
            // parsing.
            gsonb.excludeFieldsWithoutExposeAnnotation();
			
			m = gsonb.create().fromJson(jsonData, CacheManifest.class);
		}
	
		return m;
	}
	
	/**
	 * Drops the pending manifest; the delegate is told false only if launch was waiting on it.
	 */
	private void pendingManifestFailed()
	{
		manifestPending = null;
	
		ApplicationInstance app = ApplicationInstance.getCurrentInstance();
		
		if (app.isBlockAppLaunch()) {
    		app.setBlockAppLaunch(false);
    
    		if (setupDelegate != null) {
    		    setupDelegate.onToggle(false);
    		}
		}
	}
	
	public void initializePendingManifest(String manifestUrl, String manifestHash)
	{
		// Does nothing unless both URL and hash are non-empty.
		if (StringUtils.isNotEmpty(manifestUrl) && StringUtils.isNotEmpty(manifestHash))
		{
			// Lowercase the manifest hash for more consistent file names.
			manifestHash = manifestHash.toLowerCase();
			
			SharedPreferences prefs = TheChurchApp.getPreferences();
			
			String activeManifestHash = prefs.getString(getActiveHashKey(), null);
	
			String downloadDir = Downloader.getDownloadDir(LocalCache.class);
			
			// The local manifest path includes the manifest hash.
			String localManifestPath = String.format("%s/%s_%s", downloadDir, FILENAME_MANIFEST, manifestHash);
			
			// Three cases: hash already active, hash downloaded but not yet active (resume item
			// downloads), or new hash (download manifest).
			if (manifestHash.equals(activeManifestHash))
			{
				ApplicationInstance app = ApplicationInstance.getCurrentInstance();
				
				// Reset the flag.
				app.setBlockAppLaunch(false);
	
				// Cleanup runs only for the primary app of non-custom builds, since sub apps read
				// items from the primary app's cache.
				if(!ApiConfig.isCustomBuild() && !app.isSubApp()) {
					// Delete unused local files.
					if (manifestActive != null) {
						File dir = new File(downloadDir);

						// Create a list of local manifest files to keep.
						List<String> keeps = manifestActive.createFileList();
						// Include the currently active manifest.
						keeps.add(localManifestPath);

						// Parse each file and see if it needs to be kept.
						for (File file : dir.listFiles())
						{
							// Every file in the download dir not listed by the active manifest,
							// including old manifests, is deleted.
							if (!keeps.contains(file.getPath()))
							{
								// Delete the file.
								file.delete();
							}
						}
					}
				}
			}
			else if (manifestHash.equals(prefs.getString(getPendingHashKey(), null)))
			{
				// Initialize the pending manifest.
	
				manifestPending = loadManifest(getPendingHashKey());
	
				if (manifestPending == null)
				{
					// The stored manifest could not be read; download it again.
					Downloader.enqueueToPath(manifestUrl, manifestHash, this, localManifestPath);
				}
				else
				{
					downloadPendingManifestItems();
				}
			}
			else
			{
				// Download the requested manifest.
				Downloader.enqueueToPath(manifestUrl, manifestHash, this, localManifestPath);
			}
		}
	}
	
	public void onDownloadCancelled(String url, String localPath, Object tag) {
	}
	
	public void onDownloadComplete(byte[] data, String url, String localPath, Object tag)
	{
		// Paths containing the manifest file name are treated as manifests; all others, including
		// empty paths, count as item downloads.
		if (!StringUtils.isNotEmpty(localPath) || localPath.indexOf(FILENAME_MANIFEST) < 0) {
			// Downloaded a file.
	
			if (pendingDownloads > 0)
			{
				pendingDownloads--;
	
				// All item downloads finished; the whole manifest is revalidated because a
				// downloaded file can still fail its hash.
				if (pendingDownloads == 0 && manifestPending != null)
				{
					// Downloads finished. Activate the pending manifest.
	
					if (manifestPending.validate())
					{
						activatePendingManifest();
					}
					else
					{
						pendingManifestFailed();
					}
				}
			}
		} else {
			// The downloaded file is a manifest.
	
			String expectedHash = (String)tag;
			boolean manifestValid = false;
	
			try	{
				InputStream s = new FileInputStream(localPath);
	
				byte[] fileData = new byte[s.available()];
				s.read(fileData, 0, s.available());
				s.close();
	
				String downloadHash = md5Hash(fileData);
	
				manifestValid = true;
				
				// Ensure the hash matches the downloaded file.
				manifestValid &= expectedHash.equals(downloadHash);
	
				if (manifestValid)
				{
					// Parse the manifest.
					manifestPending = parseManifest(new String(fileData));
	
					manifestValid &= (manifestPending != null);
				}
			}
			catch (Exception e) {
				manifestValid = false;
			}
			
			if (manifestValid)
			{
				SharedPreferences prefs = TheChurchApp.getPreferences();
				SharedPreferences.Editor e = prefs.edit();
				
				// The pending hash is stored only after verification, so a restart can resume via
				// initializePendingManifest.
				e.putString(getPendingHashKey(), expectedHash);
				e.commit();
	
				downloadPendingManifestItems();
			}
			else
			{
				pendingManifestFailed();
			}
		}
	}
	
	public void onDownloadFailed(String url, String localPath, Object tag)
	{
		// A failed item counts as finished, so the pending count still reaches zero and the
		// manifest then fails validation.
		if (StringUtils.isNotEmpty(localPath) && localPath.indexOf(FILENAME_MANIFEST) >= 0)
		{
			// The manifest download failed.
			pendingManifestFailed();
		}
		else
		{
			onDownloadComplete(null, url, localPath, tag);
		}
	}
	
	public void onProgressChanged(String url, Object tag, long current,
			long total, long timeLeft) {
	}
	
	public void setDelegate(ResultCallback delegate)
	{
		this.setupDelegate = delegate;
	}
	
	public boolean shouldBeginDownload(String url, String localPath, Object tag) {
		return true;
	}
}
