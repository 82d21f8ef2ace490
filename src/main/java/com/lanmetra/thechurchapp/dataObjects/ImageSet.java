/*
 * Keeps alternative renditions of one image that differ by width, and picks the best one for a
 * target width. Specs come from JSON, from addItem or from a legacy store. Before each pick, the
 * list drops invalid specs and sorts itself by width, and the list's modCount tells whether that
 * work has to be redone. Selection favours the narrowest image at least as wide as the target, but
 * it caps width on slow connections.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.DisplayMetrics;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

@SuppressWarnings("serial")
public class ImageSet extends ArrayList<ImageSet.ImageSpec> {

	public static final int TARGET_WIDTH_SCREEN = -1;
	public static final int MAX_WIDTH_ON_CELL_CONNECTION = 640;
	/**
	 * Holds the modCount seen after the last prune and sort; -1 forces the first pass.
	 */
	private int sortModCount = -1;

	public static class ImageSpec implements Comparable<ImageSpec> {
		@Expose
		public URL url;

		@Expose
		public int width;

		@SerializedName("assetKey")
		@Expose
		public String imageCacheKey;

		@Expose
		public String color;

		@Override
		public int compareTo(ImageSpec imageSpec) {
			return imageSpec == null ? 1 : width - imageSpec.width;
		}
	}

	/**
	 * Returns null when the store is null or holds no value. Otherwise it returns a one-entry set
	 * whose spec has width 0 and the store's URL for the given type.
	 */
	public static ImageSet CreateFromLegacyResourceSet(ImageUrlStore resourceSet, ImageUrlStore.ImageType type) {
		ImageSet imageSet = null;
		if (resourceSet != null && resourceSet.hasAnyValue()) {
			imageSet = new ImageSet();
			ImageSpec spec = new ImageSpec();
			spec.url = resourceSet.getUrl(type);
			imageSet.add(spec);
		}
		return imageSet;
	}

	private void ensureSort() {
		if (sortModCount != modCount) {
			// first remove invalid
			Iterator<ImageSpec> iter = iterator();
			while (iter.hasNext()) {
				ImageSpec imageSpec = iter.next();
				// A spec with neither cache key nor URL, or with a negative width, could never be
				// served.
				if ((imageSpec.imageCacheKey == null && imageSpec.url == null) || imageSpec.width < 0) {
					iter.remove();
				}
			}

			Collections.sort(this);
			// Recorded after the removals and the sort, so the changes made here do not trigger
			// another pass.
			sortModCount = modCount;
		}
	}

	public static ImageSet fromJson(String json) {
		// only fields marked with @Expose are deserialized
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		return gsonBuilder.create().fromJson(json, ImageSet.class);
	}

	public void addItem(URL imageUrl, int width, String color) {
		if (imageUrl != null && StringUtils.isNotEmpty(imageUrl.toString())) {
			ImageSpec item = new ImageSpec();
			item.url = imageUrl;
			item.width = width;
			item.color = color;
			this.add(item);
		}
	}

	/**
	 * Walks the width-sorted specs, tracking the narrowest one at least as wide as the target and
	 * the widest one below it. Example with widths 320, 800 and 1600 and a target of 1000. On a
	 * fast connection, 800 is the widest small one and 1600 the narrowest large one, and 1600/1000
	 * = 1 ≤ 4 picks 1600. On a slow connection the loop stops at 800, leaving only 320; 1000/320 =
	 * 3 exceeds 2, but the last fallback still returns 320. Returns null only when no valid spec
	 * remains.
	 */
	public ImageSpec getOptimalImageSpecForWidth(int targetWidth) {
		if (targetWidth == TARGET_WIDTH_SCREEN) {
			DisplayMetrics metrics = DeviceUtil.getRealMetrics();
			targetWidth = metrics.widthPixels;
		}

		ensureSort();

		// selecting image spec
		// - the image spec must be non-null, and it should be larger than the target width
		ImageSpec smallestLargeOne = null;
		ImageSpec largestSmallOne = null;
		for (int i = 0; i < this.size(); i++) {
			ImageSpec imageSpec = this.get(i);

			// force back to the smaller images if not on fast connection
			if (imageSpec.width > MAX_WIDTH_ON_CELL_CONNECTION && !NetUtil.isConnectedFast()
					&& (smallestLargeOne != null || largestSmallOne != null)) {
				break;
			}

			if (imageSpec.width >= targetWidth) {
				if (smallestLargeOne == null || imageSpec.width < smallestLargeOne.width) {
					smallestLargeOne = imageSpec;
				}
			} else {
				if (largestSmallOne == null || imageSpec.width > largestSmallOne.width) {
					largestSmallOne = imageSpec;
				}
			}
		}

		ImageSpec optimalImage = smallestLargeOne;
		// The ratios use integer division, and Math.max keeps a zero width or target from dividing
		// by zero. A width of 4999 against a target of 1000 gives 4 and still passes.
		if (smallestLargeOne != null && smallestLargeOne.width / Math.max(targetWidth, 1) <= 4) {
			optimalImage = smallestLargeOne;
		} else if (largestSmallOne != null && targetWidth / Math.max(largestSmallOne.width, 1) <= 2) {
			optimalImage = largestSmallOne;
		} else if (smallestLargeOne != null) {
			optimalImage = smallestLargeOne;
		} else if (largestSmallOne != null) {
			optimalImage = largestSmallOne;
		}

		return optimalImage;
	}

	public String getOptimalKeyForWidth(int targetWidth) {
		ImageSpec imageSpec = getOptimalImageSpecForWidth(targetWidth);
		return imageSpec != null ? imageSpec.imageCacheKey : null;
	}

	public URL getOptimalUrlForWidth(int targetWidth) {
		ImageSpec imageSpec = getOptimalImageSpecForWidth(targetWidth);
		return imageSpec != null ? imageSpec.url : null;
	}

	public String toJson() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		return gsonBuilder.create().toJson(this);
	}
}
