/*
 * Turns the languages JSON text into BibleLanguage objects: parse checks that the text is wrapped
 * in braces, reads its "languages" array and converts each element. A bad root gives null and a
 * missing array gives an empty list. An element that is not an object, or lacks any of the five
 * name and code keys, is logged and skipped. The "media" and "delivery" arrays are read separately
 * and never cause an entry to be dropped.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleLanguageParser implements BibleParser<BibleLanguage> {
    private List<BibleLanguage> parseLanguages(JSONObject rootObject) {
        List<BibleLanguage> languages = new ArrayList<>();

        JSONArray languageArray = getLanguagesArray(rootObject);

        // The null test in the loop condition makes a missing array produce an empty list rather
        // than an exception.
        for (int i = 0; languageArray != null && i < languageArray.length(); ++i) {
            BibleLanguage language = parseLanguage(getLanguageObject(languageArray, i));

            if (language != null)
                languages.add(language);
        }

        return languages;
    }

    /**
     * Collects the string form of each element, so numbers and booleans become text. If the key is
     * missing or is not an array, the error is logged and an empty list is returned.
     */
    private List<String> parseStringList(JSONObject languageObject, String name) {
        List<String> stringList = new ArrayList<>();
        try {
            JSONArray array = languageObject.getJSONArray(name);

            for (int i = 0; i < array.length(); ++i) {
                stringList.add(array.get(i).toString());
            }

        } catch (JSONException e) {
            Log.e("BibleLanguageParser", e.toString());
        }

        return stringList;
    }

    private JSONObject getLanguageObject(JSONArray languageArray, int index) {
        JSONObject languageObject = null;

        try {
            languageObject = languageArray.getJSONObject(index);
        } catch (JSONException e) {
            Log.e("BibleLanguageParser", e.toString());
        }

        return languageObject;
    }

    private JSONArray getLanguagesArray(JSONObject rootObject) {
        JSONArray languageArray = null;

        try {
            languageArray = rootObject.getJSONArray("languages");
        } catch (JSONException e) {
            Log.e("BibleLanguageParser", e.toString());
        }

        return languageArray;
    }

    /**
     * Only text wrapped in braces is parsed, and parse errors are dropped without logging; both
     * cases return null. rawContent must not be null because it is trimmed first.
     */
    private JSONObject toJsonObject(String rawContent) {
        JSONObject rootObject = null;
        String trimmedContent = rawContent.trim();

        if (trimmedContent.startsWith("{") && trimmedContent.endsWith("}")) {
            try {
                rootObject = new JSONObject(trimmedContent);
            } catch (JSONException e) {
            }
        }

        return rootObject;
    }

    /**
     * The five name and code keys are required: getString throws on any missing one, and since the
     * values go into a temporary object first, no partial language is returned.
     */
    private BibleLanguage parseLanguage(JSONObject languageObject) {
        BibleLanguage language = null;

        if (languageObject != null) {
            try {
                BibleLanguage parsed = new BibleLanguage();
                parsed.languageName = languageObject.getString("language_name");
                parsed.englishName = languageObject.getString("english_name");
                parsed.languageCode = languageObject.getString("language_code");
                parsed.languageIso = languageObject.getString("language_iso");
                parsed.languageIsoName = languageObject.getString("language_iso_name");

                // parseStringList never throws, so a missing or malformed list still yields a
                // language, just with that list empty.
                parsed.media = parseStringList(languageObject, "media");
                parsed.delivery = parseStringList(languageObject, "delivery");
                language = parsed;
            } catch (JSONException e) {
                Log.e("BibleLanguageParser", e.toString());
            }
        }

        return language;
    }

    /**
     * Null means the text could not be read as an object. An empty list means it was read but held
     * no usable languages.
     */
    @Override
    public List<BibleLanguage> parse(String rawContent) {
        List<BibleLanguage> languages = null;

        JSONObject rootObject = this.toJsonObject(rawContent);

        if (rootObject != null) {
            languages = this.parseLanguages(rootObject);
        }

        return languages;
    }
}
