// Stand-in for the Google Cast SDK's com.google.android.gms.cast.MediaMetadata (not served): typed string values
// and images describing cast media, with the obfuscated member names the app calls.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata
{
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_MUSIC_TRACK = 3;

	private final int mediaType;
	private final Map<String, String> values = new HashMap<>();
	private final List<WebImage> images = new ArrayList<>();

	public MediaMetadata(int mediaType)
	{
		this.mediaType = mediaType;
	}

	/** putString */
	public void a(String key, String value)
	{
		// Any key is taken here, while the Cast SDK throws IllegalArgumentException for an empty
		// key or for a key of another declared type.
		values.put(key, value);
	}

	/** getString */
	public String a(String key)
	{
		return values.get(key);
	}

	/** addImage */
	public void a(WebImage image)
	{
		images.add(image);
	}

	/** media type */
	public int b()
	{
		return mediaType;
	}

	/** images */
	public List<WebImage> e()
	{
		return images;
	}
}
