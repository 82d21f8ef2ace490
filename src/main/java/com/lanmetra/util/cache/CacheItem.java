package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CacheItem {
	public enum CacheItemType {
		@SerializedName("color")
		Color,
		
		@SerializedName("file")
		File,
		
		@SerializedName("image")
		Image
	};
	
	// The type of file
	@Expose
    @SerializedName("type")
	public CacheItemType itemType;
	
	// Key used to identify the file.
	@Expose
    @SerializedName("assetKey")
	public String key;
	
	// The filename or external url pointing to the file.
	@Expose
	public String url;
	
	// The md5 hash of the file data.
	@Expose
	public String hash;
	
	// The color value of a CacheItemTypeColor.
	@Expose
	public String color;
	
	// Specifies whether this item can be used by sub apps.
	@Expose
	public boolean isGlobal;
	
	// The image width hint.
	@Expose
	@SerializedName("width")
	public int imageWidth;
	
	// The imageset for image cache items.
	public ImageSet imageSet;
	
	public CacheItem() {}
	
	/**
	 * Colors are always valid; files and images need a local copy whose MD5 matches hash when a
	 * hash is given; any other or null type is invalid.
	 */
	public boolean validate() {
		boolean valid = true;
		
		if (itemType == CacheItemType.Color) {
			// Color strings can't be validated.
		}
		else if (itemType == CacheItemType.File || itemType == CacheItemType.Image) {
			String localPath = LocalCache.getFilePathForCacheItem(this);
			
			File f = new File(localPath);
			if (!f.exists()) {
				valid = false;
				
			} else if (StringUtils.isNotEmpty(hash)) {
				// Verify the file hash.
				String fileHash = null;
				
				try {
					InputStream s = new FileInputStream(localPath);
					// Reads the whole file in one call, relying on available() reporting the full
					// remaining size of a local file.
					byte[] fileData = new byte[s.available()];
					s.read(fileData, 0, s.available());
					s.close();
					
					fileHash = LocalCache.md5Hash(fileData);
					
				} catch (Exception e) {
					fileHash = null;
				}
				
				// A failed read leaves fileHash null and counts as a mismatch.
				if (fileHash == null || !fileHash.equals(hash)) {
					valid = false;
				}
			}
		}
		else {
			valid = false;
		}
		
		return valid;
	}
	
}
