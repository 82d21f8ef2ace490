/*
 * Recognises and parses phone handler fields, reading the number either from a param element or
 * from a number element inside params. canParse requires the phone handler type, the handler base
 * check, and a regex match for either layout. registerFields then adds listeners that copy the
 * matched text into the field's number.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.EndTextElementListener;

import java.util.regex.Pattern;

public class TelephoneFieldParser extends HandlerFieldParser<TelephoneField> {
	private static final String PARAMS = "params";
	private static final String NUMBER = "number";
	private static final String TELEPHONE = "phone";
	private static final String PARAM = "param";
	private static final String TAG = "TelephoneFieldParser";

	private EndTextElementListener getNumberListener(final TelephoneField field) {
		return new EndTextElementListener() {
			@Override
			public void end(String number) {
				field.number = number;
			}
		};
	}

	private EndTextElementListener getParamListener(final TelephoneField field) {
		return new EndTextElementListener() {
			@Override
			public void end(String number) {
				field.number = number;
			}
		};
	}

	private boolean numberInParam(String fieldXml) {
		// The patterns run on the raw text, ignore case, and need at least one character between
		// the tags. Because . does not match line breaks, tags and number must sit on one line, as
		// in <params><number>123</number></params>.
		final String pattern = String.format("<%s>.+</%s>", PARAM, PARAM);
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(fieldXml).find();
	}

	private boolean numberInParams(String fieldXml) {
		final String pattern = String.format("<%s>.*<%s>.+</%s>.*</%s>", PARAMS, NUMBER, NUMBER, PARAMS);
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(fieldXml).find();
	}

	@Override
	public Boolean canParse(String fieldXml) {
		Boolean canParse = false;

		if (isHandler(fieldXml, TELEPHONE)) {
			boolean superCanParse = super.canParse(fieldXml);
			boolean numberInParam = numberInParam(fieldXml);
			boolean numberInParams = numberInParams(fieldXml);
			canParse = superCanParse && (numberInParam || numberInParams);
		}

		return canParse;
	}

	@Override
	protected TelephoneField createField() {
		return new TelephoneField();
	}

	@Override
	public String getIdentity() {
		return TAG;
	}

	@Override
	protected void parseXml(String fieldXml) {
		super.parseXml(fieldXml);
	}

	@Override
	protected void registerFields() {
		super.registerFields();
		registerEndTextElementListener(root.getChild(PARAMS), NUMBER, getNumberListener(field));
		// Both listeners write the same field, so when both elements appear, the one that ends
		// later in the document wins.
		registerEndTextElementListener(PARAM, getParamListener(field));
	}
}
