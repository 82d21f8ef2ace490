/*
 * Turns the sign-in reply XML, rooted at response, into an AuthenticationResult, or returns null
 * when the XML cannot be parsed.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

public class AuthenticationResultParser {

	public AuthenticationResult parseResult(String content) {
		final AuthenticationResult authResult = new AuthenticationResult();

		RootElement root = new RootElement("response");
		
		Element acceptTag = root.getChild("accepted");
		
		acceptTag.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
                // Listeners fire in document order and each overwrites the status, so the last
                // recognised element wins. For example, rejected followed by link gives
                // REJECTED_WITH_ACTION with both message and link set. The text of accepted is not
                // kept.
                authResult.setStatus(AuthenticationStatus.ACCEPTED);
			}
		});
		
		Element rejectTag = root.getChild("rejected");
		
		rejectTag.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				authResult.setStatus(AuthenticationStatus.REJECTED);
				authResult.setMessage(body);
			}
		});
		
		Element linkTag = root.getChild("link");
		
		linkTag.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
                authResult.setStatus(AuthenticationStatus.REJECTED_WITH_ACTION);
				authResult.setLink(body);
			}
		});
		
		Element linkNameElement = root.getChild("linkname");

		linkNameElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				authResult.setLinkName(body);
			}
		});

		AuthenticationResult result = authResult;
		
		try {
			Xml.parse(content, root.getContentHandler());

			Log.i("AuthenticationResultParser", "Parsed");
		} catch (Exception e) {
			Log.e("AuthenticationResultParser", e.toString());
			// The caller treats null as a rejection; any partial result built before the error is
			// dropped.
			result = null;
		}
		
		return result;
	}
	
}
