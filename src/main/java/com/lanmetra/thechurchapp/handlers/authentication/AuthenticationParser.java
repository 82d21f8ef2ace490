/*
 * Reads the authentication screen's XML, rooted at data, and copies each element's text into the
 * given handler through end-of-text listeners. The handler passed in must be an
 * AuthenticationHandler, or the cast fails.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

public class AuthenticationParser implements ContentParser {

	@Override
	public void parse(String content, ActionHandler theHandler) {
		final AuthenticationHandler authHandler = (AuthenticationHandler) theHandler;

		RootElement root = new RootElement("data");
		
		// Children are matched by parent, so handler and link under banner feed the banner setters
		// while the same names directly under data feed the success target.
		Element banner = root.getChild("banner");

		Element authService = root.getChild("authservice");

		authService.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				authHandler.setAuthServiceURL(body);
			}
		});
		
		// requireChild makes handler and link mandatory under data; if either is absent the parser
		// throws at the end of data, and that is caught below.
		Element authHandlerName = root.requireChild("handler");

		authHandlerName.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				authHandler.setAuthHandlerName(body);
			}
		});

		Element authHandlerLink = root.requireChild("link");

		authHandlerLink.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				authHandler.setHandlerURL(body);
			}
		});
		
		Element bannerHandlerType = banner.getChild("handler");
		
		bannerHandlerType.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				authHandler.setBannerHandlerType(body);
			}
		});
		
		Element bannerHandlerURL = banner.getChild("link");
		
		bannerHandlerURL.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				authHandler.setBannerHandlerURL(body);
			}
		});
		
		Element bannerImage = banner.getChild("image");
		
		bannerImage.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				authHandler.setBannerImageURL(body);
			}
		});
		
		// Errors are only logged, and the handler keeps whatever fields were set before the
		// failure.
		try {
			Xml.parse(content, root.getContentHandler());
			Log.i("AuthenticationParser", "Parsed");
		} catch (Exception e) {
			Log.e("AuthenticationParser", e.toString());
		}
	}
}
