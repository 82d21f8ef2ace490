/*
 * Turns JSON text into a list of BibleTranslation. The text must be an object whose first key
 * holds an array of translation objects. parse checks and builds the object, parseTranslations
 * takes the array from the first key, and parseTranslation maps each element. Elements that are
 * not objects, or that lack a required key, are logged and dropped. Unparsable input yields null,
 * while an object without a usable array yields an empty list.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles parsing a list of Bible translations.
 */
public class BibleTranslationParser implements BibleParser<BibleTranslation> {

	/**
	 * Invalid elements reach parseTranslation as null and are skipped, so the result can be
	 * shorter than the array.
	 */
	private List<BibleTranslation> parseTranslations(JSONObject json) {
		List<BibleTranslation> translations = new ArrayList<BibleTranslation>();

		// A null array here yields an empty list.
		JSONArray jArray = getTranslationArray(json);
		if (null == jArray) {
			return translations;
		}
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jObj = getTranslationObject(jArray, i);
			BibleTranslation translation = parseTranslation(jObj);
			if (null != translation) {
				translations.add(translation);
			}
		}

		return translations;
	}

	/**
	 * Returns null when the element is not a JSON object, so the caller can skip it.
	 */
	private JSONObject getTranslationObject(JSONArray array, int index) {
		JSONObject obj = null;
		try {
			obj = array.getJSONObject(index);
		} catch (JSONException e) {
			Log.e("BibleTranslationParser", e.toString());
		}

		return obj;
	}

	/**
	 * Reads only the first key the iterator yields. If that value is not an array, the exception
	 * is logged and null is returned. An object with no keys also returns null.
	 */
	private JSONArray getTranslationArray(JSONObject json) {
		JSONArray ary = null;
		try {
			Iterator<?> keys = json.keys();
			while (keys.hasNext()) {
				Object key = keys.next();
				ary = json.getJSONArray(key.toString());
				break;
			}
		} catch (JSONException e) {
			Log.e("BibleTranslationParser", e.toString());
		}

		return ary;
	}

	/**
	 * The data must be non-null. The text is trimmed and must start with "{" and end with "}".
	 * Anything else, such as a bare array, returns null, and a malformed object is dropped
	 * silently.
	 */
	private JSONObject toJsonObject(String data) {
		JSONObject json = null;
		data = data.trim();

		// Rough check
		if (data.startsWith("{") && data.endsWith("}")) {
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
			}
		}

		return json;
	}

	/**
	 * Every key read below is required, because getString and getJSONArray throw when a key is
	 * missing. One absent key discards the whole entry rather than leaving a partial object.
	 */
	private BibleTranslation parseTranslation(JSONObject obj) {
		BibleTranslation translation = null;

		if (null != obj) {
			try {
				translation = new BibleTranslation();
				translation.damId = obj.getString("dam_id");
				translation.fcbhId = obj.getString("fcbh_id");
				translation.volumeName = obj.getString("volume_name");
				translation.status = obj.getString("status");
				translation.expiration = obj.getString("expiration");
				translation.languageCode = obj.getString("language_code");
				translation.languageName = obj.getString("language_name");
				translation.languageEnglish = obj.getString("language_english");
				translation.languageIso = obj.getString("language_iso");
				translation.languageIsoName = obj.getString("language_iso_name");
				translation.versionCode = obj.getString("version_code");
				translation.versionName = obj.getString("volume_name");
				translation.versionEnglish = obj.getString("version_english");
				translation.collectionCode = obj.getString("collection_code");
				translation.collectionName = obj.getString("collection_name");
				translation.updatedOn = obj.getString("updated_on");
				translation.rightToLeft = obj.getString("right_to_left");
				translation.sku = obj.getString("sku");
				translation.media = obj.getString("media");
				translation.mediaType = obj.getString("media_type");

				translation.delivery = new ArrayList<String>();
				JSONArray deliveryArray = obj.getJSONArray("delivery");
				for (int i = 0; i < deliveryArray.length(); i++) {
					// Each delivery element is stored through toString, so non-string values are
					// kept as their text form.
					translation.delivery.add(deliveryArray.get(i).toString());
				}
			} catch (JSONException e) {
				Log.e("BibleTranslationParser", e.toString());
				translation = null;
			}
		}

		return translation;
	}

	@Override
	public List<BibleTranslation> parse(String data) {
		// Null means the input was not a JSON object. An empty list means it parsed but held no
		// valid translations.
		List<BibleTranslation> list = null;
		JSONObject json = toJsonObject(data);
		if (null != json) {
			list = parseTranslations(json);
		}

		return list;
	}
}
