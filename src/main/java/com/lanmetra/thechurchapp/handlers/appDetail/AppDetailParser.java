/*
 * Parses the app-detail XML with Android SAX listeners that write into an AppDetailHandler as each
 * element ends. The root must be data, and it must contain content, which in turn must contain
 * alternativerows; header is optional. After a successful parse, the extra fields are read
 * separately from the same whitespace-stripped XML. If parsing fails, the error is logged and
 * otherFields is left untouched, while any fields set before the failure keep their values.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

public class AppDetailParser implements ContentParser {

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Implement Base Functionality
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void parse(String xml, ActionHandler handler) {
		// cast to the concrete handler
		final AppDetailHandler detailHandler = (AppDetailHandler) handler;

		// remove all whitespace between nodes before parsing
		xml = xml.replaceAll(">\\s*<", "><");

		// initialize the root element
		RootElement root = new RootElement("data");

		// initialize the child elements
		Element headerElement = root.getChild("header");
		// requireChild makes the parse fail when the element is missing, so Xml.parse throws and
		// the catch below ends the method.
		Element contentElement = root.requireChild("content");
		Element alternativeRowElement = contentElement.requireChild("alternativerows");

		// look up the content fields
		Element titleElement = contentElement.getChild("title");
		Element imageElement = contentElement.getChild("image");

		Element appKeyElement = contentElement.getChild("appkey");
		Element descriptionElement = contentElement.getChild("description");
		Element summaryElement = contentElement.getChild("summary");

		// Taken with getChild, so a missing header or iconprerendered element leaves
		// iconPreRendered at its existing value.
		Element isIconPrerenderedElement = headerElement.getChild("iconprerendered");
		
		isIconPrerenderedElement.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// text gives false.
				detailHandler.iconPreRendered = Boolean.parseBoolean(body);
			}
			
		});

		titleElement.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.name = body;
			}
		});

		imageElement.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.imageUrl = body;
			}
		});
		
		appKeyElement.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.appKey = body;
			}
		});

		descriptionElement.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.description = body;
			}

		});
		
		// Each row is appended in document order. The list is never cleared here, so parsing twice
		// into the same handler adds the rows again.
		alternativeRowElement.getChild("row").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.alternativeRows.add(body);
			}
		});
		
		// summary and description both write app.description, so whichever element ends later
		// wins. For example, description followed by summary leaves the summary text.
		summaryElement.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.description = body;
			}

		});
		
		// parse the XML
		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i("AppDetailParser", "Parsed");
		} catch (Exception e) {
			Log.e("AppDetailParser", e.toString());
			// Returning here skips the otherFields step below.
			return;
		}
		
		//Parse optional fields and items
		detailHandler.app.otherFields = OtherFieldsParser.getOtherFields(xml);
	}
}
