/*
 * Reads Bible settings from an XML string into a BibleHandler using Android SAX listeners. Each
 * child of "data" writes one handler field when its text ends, and chaptertoload is split into
 * book and chapter. After a successful parse the Bible text is marked for reload. Any failure is
 * rethrown unchecked.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

public class BibleXmlParser implements ContentParser {
	
	private void parseChapterPath(final BibleHandler handler, final String chapterToLoad) {
		String[] parts = chapterToLoad.split("\\/");
		if ((null != parts) && (0 != parts.length) && (7 <= parts.length)) {
			handler.book = parts[5];
			handler.chapter = parts[6];
		} else {
			handler.book = "Mark";
			handler.chapter = "1";
		}
	}

	/**
	 * Parses the bible settings from an XML document rooted at a "data" element.
	 */
	@Override
	public void parse(final String content, final ActionHandler h) {
		final BibleHandler handler = (BibleHandler) h;

		RootElement root = new RootElement("data");
		// requireChild makes the parse fail when the element is absent. organizationid,
		// organization, chaptertoload, languagetoload and versiontoload are mandatory, and a
		// missing one surfaces as the RuntimeException below.
		Element organizationId = root.requireChild("organizationid");
		organizationId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handler.organizationId = StringUtils.cleanOrNull("BibleParser", body);
			}
		});

		Element organization = root.requireChild("organization");
		organization.setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				handler.organization = StringUtils.clean("BibleParser", body);				
			}
		});
		
		Element chapterToLoad = root.requireChild("chaptertoload");
		final BibleXmlParser parser = this;
		chapterToLoad.setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				String chapterToLoad = StringUtils.clean("BibleParser", body);
				parser.parseChapterPath(handler, chapterToLoad);
			}
		});
		
		Element audiodisplayurl = root.getChild("audiodisplayurl"); //optional
		audiodisplayurl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handler.audioDisplayUrl = StringUtils.clean("BibleParser", body);
			}
		});
		
		Element language = root.requireChild("languagetoload");
		language.setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				handler.language = StringUtils.clean("BibleParser", body);		
			}
		});

		Element version = root.requireChild("versiontoload");
		version.setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				handler.version = StringUtils.clean("BibleParser", body);		
			}
		});

		try {
			// Listeners write to the handler while parsing runs. If parsing fails partway, fields
			// already read stay changed and the reload flag is not set.
			Xml.parse(content, root.getContentHandler());
			
			// force a reload of bible text
			handler.shouldReloadBibleText = true;
			
			Log.i("BibleParser", "Parsed");
		} catch (Exception e) {
			// Wraps checked parse exceptions so parse can keep the interface's unchecked
			// signature.
			throw new RuntimeException(e);
		}
	}
}
