/*
 * Turns a server XML response into a list of typed fields. Whitespace between tags is removed, and
 * each field element is serialized back to text and escaped. Each fragment then goes to the first
 * parser in a fixed list that accepts it. Fragments that no parser accepts are dropped.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.XmlEscaper;
import com.lanmetra.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OtherFieldsParser {
	private static final String TAG = "OtherFieldsParser";
	private static final String OTHER_FIELDS = "otherfields";
	private static final String FIELD = "field";

	private List<FieldParser> parsers = new ArrayList<FieldParser>();

	/**
	 * Order decides which parser wins. TelephoneFieldParser accepts only fragments that its
	 * HandlerFieldParser base also accepts, so it must come before the handler parser. The plain
	 * FieldParser comes last.
	 */
	public OtherFieldsParser() {
		parsers.add(new EmailFieldParser());
		parsers.add(new TelephoneFieldParser());
		parsers.add(new HandlerFieldParser());
		parsers.add(new FieldParser());
	}

	public static List<Field> getOtherFields(String response) {
		// For example, '>' followed by a line break and spaces and then '<' becomes '><'.
		response = response.replaceAll(">\\s*<", "><");
		getOtherFieldsXml(response);

		List<Field> otherFields = new OtherFieldsParser().parse(response);

		return otherFields;
	}

	private static String getOtherFieldsXml(String response) {
		try {
			Document document = XmlUtil.parseDocument(response);
			NodeList otherFieldsList = document.getElementsByTagName(OTHER_FIELDS);

			if (otherFieldsList.getLength() > 0) {
				return XmlUtil.nodeToString(otherFieldsList.item(0));
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return null;
	}

	private Field parseField(String fieldXml) {
		Field field = null;
		for (int i = 0; i < parsers.size(); i++) {
			FieldParser parser = parsers.get(i);
			if (parser.canParse(fieldXml)) {
				field = parser.parse(fieldXml);
				break;
			}
		}

		return field;
	}

	public String getIdentity() {
		return TAG;
	}

	public List<Field> parse(String response) {
		List<Field> otherFields = new ArrayList<Field>();
		Document document;

		try {
			document = XmlUtil.parseDocument(response);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return otherFields;
		}

		// Matches field elements at any depth, in document order.
		NodeList fieldList = document.getElementsByTagName(FIELD);
		for (int i = 0; i < fieldList.getLength(); i++) {
			String fieldXml = XmlUtil.nodeToString(fieldList.item(i));
			fieldXml = XmlEscaper.escapeXml(fieldXml, false);
			Field field = parseField(fieldXml);
			if (field != null) {
				otherFields.add(field);
			}
		}

		return otherFields;
	}
}
