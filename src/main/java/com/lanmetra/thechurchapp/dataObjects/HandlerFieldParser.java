/*
 * Narrows the base parser to field XML that holds both a handler and a link element. Besides name
 * and value, it passes those two texts to the field's setters.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.EndTextElementListener;

import java.util.regex.Pattern;

/**
 * Reads a field that carries a &lt;handler&gt; and a &lt;link&gt;; its row opens that handler.
 */
public class HandlerFieldParser<T extends HandlerField> extends FieldParser<T> {
	private static final String TAG = "HandlerFieldParser";
	private static final String HANDLER = "handler";
	private static final String LINK = "link";

	/**
	 * The search is case-insensitive and looks anywhere in the text; DOTALL lets the element's
	 * content span several lines.
	 */
	private boolean hasElement(String xml, String element) {
		return Pattern.compile(String.format("<%s>.*</%s>", element, element), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml).find();
	}

	/**
	 * True when the handler text equals name apart from case and surrounding spaces. The name is
	 * quoted, so "<handler> Email </handler>" matches "email" literally, with no regex meaning
	 * taken from it.
	 */
	protected boolean isHandler(String xml, String name) {
		String pattern = String.format("<%s>\\s*%s\\s*</%s>", HANDLER, Pattern.quote(name), HANDLER);
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(xml).find();
	}

	@Override
	public Boolean canParse(String fieldXml) {
		return hasElement(fieldXml, HANDLER) && hasElement(fieldXml, LINK);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected T createField() {
		return (T) new HandlerField();
	}

	@Override
	public String getIdentity() {
		return TAG;
	}

	@Override
	protected void registerFields() {
		super.registerFields();
		registerEndTextElementListener(HANDLER, new EndTextElementListener() {
			@Override
			public void end(String body) {
				field.setHandler(body);
			}
		});
		registerEndTextElementListener(LINK, new EndTextElementListener() {
			@Override
			public void end(String body) {
				field.setLink(body);
			}
		});
	}
}
