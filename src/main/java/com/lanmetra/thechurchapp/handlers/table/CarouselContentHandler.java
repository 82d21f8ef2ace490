/*
 * Holds the content of one carousel item: a body text, an ImageSet, nested navigation items and
 * sharing data. CarouselContentParser fills only body and images from XML; Gson can fill all four,
 * with sharingData read from the "actionSheet" key.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;

import java.util.List;

public class CarouselContentHandler extends ContentHandler {
	/***************************************************************************
	 * Members
	 ***************************************************************************/

	@Expose
	public String body;
	
	@Expose
	public ImageSet images;
	
	@Expose
	public List<NavigationItem> items;
	
	/**
	 * Read from JSON but left out when the handler is serialized by Gson.
	 */
	@Expose(serialize=false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	public ContentParser getParser() {
		return new CarouselContentParser();
	}
}
