/*
 * Navigation item for a header that carries a sort position and takes its image URL from either a
 * legacy single-image store or the inherited image set.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageUrlStore;

import java.net.URL;

public class HeaderItem extends NavigationItem {
	@Expose
	public int position = 0;
	
	public ImageUrlStore imageResourceSet;

	public URL getImageUrl(int targetWidth) {
		// the legacy resource set takes precedence over the image set
		URL url = null;
		if (imageResourceSet != null) {
			url = imageResourceSet.getUrl(ImageUrlStore.ImageType.IMAGE);
		} else if (this.images != null) {
			url = this.images.getOptimalUrlForWidth(targetWidth);
		}

		return url;
	}
}
