/*
 * Parses grouped translation JSON into one BibleVersion per language. The root must hold a
 * "translations" object, which carries the language data and a "versions" object keyed by language
 * code. Languages come from BibleLanguageParser reading the "translations" text. For each
 * language, that language's array is wrapped in a one-key object so BibleTranslationParser can
 * read it through its first-key rule. The output keeps the order of the language list.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleTranslationVersionParser implements BibleParser<BibleVersion> {

	private BibleLanguageParser languageParser;
	private BibleTranslationParser translationParser;

	public BibleTranslationVersionParser() {
		languageParser = new BibleLanguageParser();
		translationParser = new BibleTranslationParser();
	}

	private List<BibleVersion> parseVersions(JSONObject json) {
		List<BibleVersion> versions = new ArrayList<BibleVersion>();

		// Both nested objects are looked up without throwing. A missing one is logged and comes
		// back as null, and the next steps use it without a check.
		JSONObject translations = getJsonObject(json, "translations");
		JSONObject allVersions = getJsonObject(translations, "versions");

		List<BibleLanguage> languages = languageParser.parse(translations.toString());
		for (int i = 0; i < languages.size(); i++) {
			BibleLanguage language = languages.get(i);

			// When a language has no entry under "versions", the array is null. put with a null
			// value leaves the wrapper as "{}", which BibleTranslationParser turns into an empty
			// list. That language still gets a BibleVersion, with no translations.
			JSONArray aryVersions = getJsonArray(allVersions, language.languageCode);
			JSONObject langVersions = wrapArray(language.languageCode, aryVersions);

			// Goes through text because BibleTranslationParser only accepts a string.
			List<BibleTranslation> translationList = translationParser.parse(langVersions.toString());

			BibleVersion bibleVersion = new BibleVersion();
			bibleVersion.language = language;
			bibleVersion.translations = translationList;
			versions.add(bibleVersion);

			Log.d("BibleTranslationVersionParser", "Bible Version: " + bibleVersion.toString());
		}

		return versions;
	}

	private JSONArray getJsonArray(JSONObject json, String propName) {
		JSONArray ary = null;
		try {
			ary = json.getJSONArray(propName);
		} catch (JSONException e) {
			Log.e("BibleTranslationVersionParser", e.toString());
		}

		return ary;
	}
	
	/**
	 * Convenience method to wrap a JSONArray as a JSONObject for use with the BibleTranslationParser. 
	 */
	private	JSONObject wrapArray(String propName, JSONArray ary) {
		JSONObject wrapper = null;
		try {
			wrapper = new JSONObject();
			wrapper.put(propName, ary);
		}
		catch (JSONException e) {
			Log.e("BibleTranslationVersionParser", e.toString());
			wrapper = null;
		}
		
		return wrapper;
	}

	/**
	 * Applies the same trimmed brace check as BibleTranslationParser and returns null for anything
	 * that is not an object.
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

	private JSONObject getJsonObject(JSONObject json, String propName) {
		JSONObject obj = null;
		try {
			obj = json.getJSONObject(propName);
		} catch (JSONException e) {
			Log.e("BibleTranslationVersionParser", e.toString());
		}

		return obj;
	}

	@Override
	public List<BibleVersion> parse(String data) {
		// Returns null for input that is not a JSON object. Otherwise it returns one entry per
		// parsed language.
		List<BibleVersion> list = null;

		JSONObject json = toJsonObject(data);
		if (null != json) {
			list = parseVersions(json);
		}

		return list;
	}
}
