/*
 * Turns an event-detail XML document rooted at data/content into fields on an EventDetailHandler,
 * using Android's SAX element listeners. parse registers one listener per element before calling
 * Xml.parse, so each listener writes into the handler, a local ImageUrlStore, a local SharingData
 * or the class's static date fields as its element closes. After the SAX pass, the collected image
 * URLs and a single EventItem built from the date fields are attached to the handler.
 * FieldItemsParser then reads the same XML a second time, and its items are added as buttons. The
 * static date fields are shared by every call, which is why parse clears them first.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingData;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.ImageUrlStore.ImageType;
import com.lanmetra.util.ImageUrlStore.ScreenType;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.xml.ShareActionParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EventDetailParser implements ContentParser {

	@Override
	public void parse(String xml, final ActionHandler oHandler) {
		// The cast throws ClassCastException for any other handler type, so this parser only works
		// with an EventDetailHandler.
		final EventDetailHandler handler = (EventDetailHandler)oHandler;
		// Collects image URLs per screen type during the parse; it is attached to the handler
		// afterwards only if at least one URL was set.
		final ImageUrlStore oUrls = new ImageUrlStore();
		// Filled by the sharing listeners and handed to the handler only when the sharing element
		// closes, so a document without sharing leaves handler.sharing untouched.
		final SharingData oSharing = new SharingData();
		final String TAG = "EventDetailParser";
		// Because these fields are static, values from the previous document would otherwise
		// survive; a stale startDate would block the eventdate and date fallbacks below and add an
		// event to a document that has no dates.
		startDate = null;	//reset each time we parsed.
		startTime = null;
		endDate = null;
		endTime = null;

		// requireChild makes content mandatory under data, and a missing content element makes the
		// parse fail; listeners on optional elements that never appear simply never run.
		RootElement rootElement = new RootElement("data");
		Element oDataElement = rootElement.requireChild("content");
		Element oLocationElement = oDataElement.getChild("location");
		Element oSharingElement = oDataElement.getChild("sharing");
		Element eventListElement = oDataElement.getChild("eventdates");

		// ShareActionParser adds its own listeners on content before the parse and writes into
		// handler.sharingData, a different field from handler.sharing, which is set from oSharing.
		ShareActionParser.parse(oDataElement, handler.sharingData);

		oDataElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.title = StringUtils.parseString(TAG, body);
			}
		});
		oDataElement.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.subtitle = StringUtils.parseString(TAG, body);
			}
		});
		oDataElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL imageUrl = StringUtils.parseUrl(TAG, body);
				oUrls.setUrl(ScreenType.NONE, ImageType.IMAGE, imageUrl);
			}
		});
		// The namespaced image elements store further URLs for other screen types; the
		// un-namespaced image above is stored as ScreenType.NONE.
		oDataElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL imageUrl = StringUtils.parseUrl(TAG, body);
				oUrls.setUrl(ScreenType.DOUBLE, ImageType.IMAGE, imageUrl);
			}
		});
		oDataElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL imageUrl = StringUtils.parseUrl(TAG, body);
				oUrls.setUrl(ScreenType.IPAD, ImageType.IMAGE, imageUrl);
			}
		});
		oDataElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL imageUrl = StringUtils.parseUrl(TAG, body);
				oUrls.setUrl(ScreenType.IPADDOUBLE, ImageType.IMAGE, imageUrl);
			}
		});
		// startDate is the only date value that decides below whether an EventItem is created; the
		// end date and the two times only accompany it.
		eventListElement.getChild("startdate").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				startDate = StringUtils.parseString(TAG, body);
			}
		});
		eventListElement.getChild("starttime").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				startTime = StringUtils.parseOptionalString(TAG, body);
			}
		});
		eventListElement.getChild("enddate").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				endDate = StringUtils.parseOptionalString(TAG, body);
			}
		});
		eventListElement.getChild("endtime").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				endTime = StringUtils.parseOptionalString(TAG, body);
			}
		});
		// Doesn't handle multidate event detail
		oDataElement.getChild("eventdate").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
					// startdate always overwrites startDate, while eventdate and date only fill it
					// when it is still null, so a startdate that closes after them still wins.
					if (startDate == null)
					{
						startDate = StringUtils.parseString(TAG, body);
					}
			}
		});
		oDataElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (startDate == null)
				{
					startDate = StringUtils.parseString(TAG, body);
				}
			}
		});
		oDataElement.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.description = StringUtils.parseOptionalString(TAG, body);
			}
		});
		oDataElement.getChild("signup").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL signupUrl = StringUtils.parseUrl(TAG, body);
				// A button is added only for a non-null URL: a Link item in group 1 whose subtitle
				// is the URL's external form and whose handler is created for externalBrowser.
				if (signupUrl != null) {
					NavigationItem item = new NavigationItem();
					item.name = "Link";
					item.subtitle = signupUrl.toExternalForm();
					item.setNavigationHandler(NavigationHandler.CreateHandler("externalBrowser", signupUrl));
					handler.addButtonItem(1, item);
				}
			}
		});
		oDataElement.getChild("emailaddress").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String emailAddress = StringUtils.parseOptionalString(TAG, body);
				// Email and phone buttons go into group 0, while the signup link and field items
				// go into group 1; empty values add no button.
				if(StringUtils.isNotEmpty(emailAddress)) {
					NavigationHandler item = new EmailHandler();
					((EmailHandler)item).address = emailAddress;
					NavigationItem navItem = new NavigationItem();
					navItem.name = "Email";
					navItem.subtitle = emailAddress;
					navItem.setNavigationHandler(item);
					handler.addButtonItem(0, navItem);
				}
			}
		});
		oDataElement.getChild("tel").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String strPhoneNumber = StringUtils.parseOptionalString(TAG, body);
				if(StringUtils.isNotEmpty(strPhoneNumber)) {
					NavigationHandler item = new PhoneHandler();
					((PhoneHandler)item).number = strPhoneNumber; 
					NavigationItem navItem = new NavigationItem();
					navItem.name = "Phone";
					navItem.subtitle = strPhoneNumber;
					navItem.setNavigationHandler(item);
					handler.addButtonItem(0, navItem);
				}
			}
		});
		oLocationElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// handler.location is dereferenced without a check, so the handler must already
				// hold a location object whenever a location element is present.
				handler.location.title = StringUtils.parseOptionalString(TAG, body);
			}
		});
		oLocationElement.getChild("firstline").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String strAddress = StringUtils.parseOptionalString(TAG, body);
				// Each address line is appended only when non-null, so the location receives the
				// first line and then the second, in the order their elements close.
				if (strAddress != null) {
					handler.location.addAddressLine(strAddress);
				}
			}
		});
		oLocationElement.getChild("secondline").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String strAddress = StringUtils.parseOptionalString(TAG, body);
				if (strAddress != null) {
					handler.location.addAddressLine(strAddress);
				}
			}
		});
		oLocationElement.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.location.setLatitude(StringUtils.parseNumber(TAG, body));
			}
		});
		oLocationElement.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.location.setLongitude(StringUtils.parseNumber(TAG, body));
			}
		});
		oSharingElement.getChild("twitter").getChild("url").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				oSharing.twitterUrl = StringUtils.parseUrl(TAG, body);
			}
		});
		oSharingElement.getChild("twitter").getChild("post").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Post, subject and body are stored as the raw element text, not passed through
				// StringUtils like the other fields.
				oSharing.twitterPost = body;
			}
		});
		oSharingElement.getChild("email").getChild("subject").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				oSharing.emailSubject = body;
			}
		});
		oSharingElement.getChild("email").getChild("body").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				oSharing.emailBody = body;
			}
		});
		oSharingElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end()
			{
				handler.sharing = oSharing;
			}
		});

		// Xml.parse runs every listener synchronously, so the handler fields and the static dates
		// are complete once it returns.
		try {
			Xml.parse(xml, rootElement.getContentHandler());

			if (oUrls.hasAnyValue()) {
				handler.imageResourceSet = oUrls;
			}
			
			// At most one EventItem is appended per parse, and only when a start date was found;
			// for example, a document with only an enddate adds no event.
			if (startDate != null)
			{
				// The list is created lazily and appended to, so events already on the handler are
				// kept.
				if (handler.events == null)
					handler.events = new ArrayList<EventItem>();
				EventItem oEvent = new EventItem();
				oEvent.setLegacyDatesAndTimes(startDate, startTime, endDate, endTime);
				handler.events.add(oEvent);
			}
			
			Log.i(TAG, "Parsed");
		} catch (Exception e) {
			// Any parse failure, including a missing content element, is rethrown unchecked, so
			// the field items below are never added in that case.
			throw new RuntimeException(e);
		}

		// parse fieldItems
		List<FieldItem> fields = FieldItemsParser.parse(xml);
		// Each field item from the second pass is added as a group-1 button after the buttons
		// created during the SAX pass.
		for (FieldItem field : fields) {
			handler.addButtonItem(1, field);
		}
	}

	/**
	 * These are static and so shared by all instances and calls; they carry values between
	 * listeners within one parse and are cleared at its start.
	 */
	private static String startDate;
	private static String startTime;
	private static String endDate;
	private static String endTime;

}
