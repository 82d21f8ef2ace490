/*
 * Holds a parsed cache manifest and builds the lookups the cache needs from it. After cacheItems
 * is filled, index must run before indexedItems or an image item's imageSet is used, because both
 * stay null until then. validate checks every item. createFileList lists the local paths that
 * LocalCache derives for file and image items.
 */
package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.NetUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A cache manifest: the list of cached assets (colors, files, images) of an app, as JSON
 * {"items":[{"type","assetKey","url","hash","color","isGlobal","width"}]}.
 */
public class CacheManifest {
	@Expose
	@SerializedName("items")
	public List<CacheItem> cacheItems;

	// The items by asset key, built by index().
	public HashMap<String, CacheItem> indexedItems;

	/**
	 * Indexes the items by asset key and gives each image item its one-image set.
	 */
	public void index() {
		indexedItems = new HashMap<String, CacheItem>();
		if (cacheItems != null) {
			for (CacheItem ci : cacheItems) {
				// When two items share an asset key, the later item in the list wins.
				indexedItems.put(ci.key, ci);
				if (ci.itemType == CacheItem.CacheItemType.Image) {
					ci.imageSet = new ImageSet();
					// Each image set holds a single entry: the local URL with the manifest width.
					// That URL is null when toImageUrl cannot form one.
					ci.imageSet.addItem(toImageUrl(ci), ci.imageWidth, null);
				}
			}
		}
	}

	public boolean validate() {
		boolean valid = cacheItems != null;
		// The valid flag stops at the first bad item and also keeps a null list from being read:
		// null gives false, an empty list gives true.
		for (int i = 0; valid && i < cacheItems.size(); i++) {
			valid = cacheItems.get(i).validate();
		}
		return valid;
	}

	/**
	 * The local paths of the file and image items.
	 */
	public List<String> createFileList() {
		List<String> files = new ArrayList<String>();
		if (cacheItems != null) {
			for (CacheItem ci : cacheItems) {
				if (ci.itemType == CacheItem.CacheItemType.File || ci.itemType == CacheItem.CacheItemType.Image) {
					files.add(LocalCache.getFilePathForCacheItem(ci));
				}
			}
		}
		return files;
	}

	/**
	 * The URL that LocalCache.getFilePathForImageUrl turns back into the item's local path: an
	 * asset path as a file://localhost/ URL, a downloaded file with its absolute path after the
	 * one leading slash that getFilePathForImageUrl strips.
	 */
	private static URL toImageUrl(CacheItem ci) {
		String path = LocalCache.getFilePathForCacheItem(ci);
		try {
			return NetUtil.isOfflineUrl(path) ? NetUtil.toUrl(path) : new URL("file", "", "/" + path);
		} catch (MalformedURLException e) {
			// A path that cannot form a URL gives null rather than an exception.
			return null;
		}
	}
}
