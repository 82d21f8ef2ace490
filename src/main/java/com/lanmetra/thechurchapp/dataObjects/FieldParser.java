/*
 * Parses one field XML string with Android's SAX helpers. parse makes a fresh field and root, lets
 * registerFields attach end-of-text listeners, then runs the parser, and those listeners write
 * straight into the field. Each parse replaces root and field, so one parser instance handles one
 * parse at a time.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

/**
 * Reads one &lt;field&gt; element into a field. This base parser takes any field and reads its
 * name (or label) and value; subclasses narrow canParse and register more elements.
 */
public class FieldParser<T extends Field> {
	private static final String TAG = "FieldParser";

	protected RootElement root;
	protected T field;

	public Boolean canParse(String fieldXml) {
		return true;
	}

	public T parse(String fieldXml) {
		field = createField();
		root = new RootElement("field");
		registerFields();
		parseXml(fieldXml);
		return field;
	}

	public String getIdentity() {
		return TAG;
	}

	@SuppressWarnings("unchecked")
	protected T createField() {
		// A subclass with a narrower T must override this, or the returned Field fails the cast
		// where the caller uses it as T.
		return (T) new Field();
	}

	protected void parseXml(String fieldXml) {
		try {
			Xml.parse(fieldXml, root.getContentHandler());
		} catch (Exception e) {
			// Malformed XML is only logged, so parse returns whatever the listeners filled in
			// before the error.
			Log.e(getIdentity(), e.toString());
		}
	}

	protected void registerFields() {
		EndTextElementListener nameListener = new EndTextElementListener() {
			@Override
			public void end(String body) {
				field.name = body;
			}
		};
		registerEndTextElementListener("name", nameListener);
		registerEndTextElementListener("label", nameListener);
		registerEndTextElementListener("value", new EndTextElementListener() {
			@Override
			public void end(String body) {
				field.value = body;
			}
		});
	}

	protected void registerEndTextElementListener(Element parent, String name, EndTextElementListener listener) {
		parent.getChild(name).setEndTextElementListener(listener);
	}

	protected void registerEndTextElementListener(String name, EndTextElementListener listener) {
		registerEndTextElementListener(root, name, listener);
	}
}
