/*
 * Fills a CarouselContentHandler from XML whose root is "data" with a "content" element. A plain
 * "image" URL is stored for ScreenType.NONE and a namespaced "image" for ScreenType.DOUBLE in a
 * shared ImageUrlStore, and "description" becomes the body. When "content" ends, the store is
 * turned into the handler's ImageSet. Parse errors are logged, not thrown, so the handler keeps
 * whatever was set before the failure.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.sharing.SharingEntry;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.ImageUrlStore.ImageType;
import com.lanmetra.util.ImageUrlStore.ScreenType;
import com.lanmetra.util.StringUtils;

import java.io.ByteArrayInputStream;

public class CarouselContentParser implements ContentParser {

	@Override
	public void parse(String xmlContent, ActionHandler handler) {

		final CarouselContentHandler contentHandler = (CarouselContentHandler) handler;

		final SharingEntry sharingEntry = new SharingEntry();


		// Create urls
		final ImageUrlStore imageTypes = new ImageUrlStore();


		// Listen for elements

		RootElement root = new RootElement("data");

		// Set body
		Element content = root.getChild("content");

		// Both image listeners pass the URL through StringUtils.sanitizeUrl before storing it.
		Element singleImage = content.getChild("image");
		singleImage.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String imageUrlStr) {
				imageTypes.setUrl(ScreenType.NONE, ImageType.IMAGE, StringUtils.sanitizeUrl("CarouselContentParser", imageUrlStr));
			}
		});
		// Same local name "image" as above but in its own namespace, so the two elements reach
		// different listeners.
		Element doubleImage = content.getChild("http://dashboard.example/platform/feeds/schemas/double/", "image");
		doubleImage.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String imageUrlStr) {
				imageTypes.setUrl(ScreenType.DOUBLE, ImageType.IMAGE, StringUtils.sanitizeUrl("CarouselContentParser", imageUrlStr));

			}
		});
		
		content.getChild("description").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				contentHandler.body = body;
				
			}
		});
		
		// The ImageSet is built only once content closes, after both image URLs have been seen;
		// without a content element images stays unset.
		content.setEndElementListener(new EndElementListener() {
			@SuppressWarnings("unused")
			public void end() {
				contentHandler.images = ImageSet.CreateFromLegacyResourceSet(imageTypes, ImageType.IMAGE);
			}
		});

		// now parse
		try {
			// The string is turned into bytes and parsed as UTF-8.
			ByteArrayInputStream is = new ByteArrayInputStream(xmlContent.getBytes());
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			Log.i("CarouselContentParser", "Parsed");
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("CarouselContentParser", "Error Parsing Photo Detail XML: " + e.toString());
		}

	}

}
