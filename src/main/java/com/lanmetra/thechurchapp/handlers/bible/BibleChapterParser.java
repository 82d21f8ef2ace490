/*
 * Turns the chapters JSON text into BibleChapter objects: parse checks that the text is wrapped in
 * braces, reads its "chapters" array and converts each element. A bad root gives null and a
 * missing array gives an empty list. Any element that is not an object, or lacks "chapter_id",
 * "chapter_name" or "default", is logged and left out.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleChapterParser implements BibleParser<BibleChapter> {
    private List<BibleChapter> parseChapters(JSONObject rootObject) {
        List<BibleChapter> chapters = new ArrayList<>();

        JSONArray chapterArray = getChaptersArray(rootObject);

        // The null test in the loop condition makes a missing array end the loop at once, leaving
        // an empty list.
        for (int i = 0; chapterArray != null && i < chapterArray.length(); ++i) {
            BibleChapter chapter = parseChapter(getChapterObject(chapterArray, i));

            if (chapter != null)
                chapters.add(chapter);
        }

        return chapters;
    }

    private JSONObject getChapterObject(JSONArray chapterArray, int index) {
        JSONObject chapterObject = null;

        try {
            chapterObject = chapterArray.getJSONObject(index);
        } catch (JSONException e) {
            Log.e("BibleChapterParser", e.toString());
        }

        return chapterObject;
    }

    private JSONArray getChaptersArray(JSONObject rootObject) {
        JSONArray chapterArray = null;

        try {
            chapterArray = rootObject.getJSONArray("chapters");
        } catch (JSONException e) {
            Log.e("BibleChapterParser", e.toString());
        }

        return chapterArray;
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
     * Values fill a temporary object that is kept only after all three reads succeed, so a chapter
     * with a missing key yields null instead of a partial entry.
     */
    private BibleChapter parseChapter(JSONObject chapterObject) {
        BibleChapter chapter = null;

        if (chapterObject != null) {
            try {
                BibleChapter parsed = new BibleChapter();
                parsed.chapterId = chapterObject.getString("chapter_id");
                parsed.chapterName = chapterObject.getString("chapter_name");
                parsed.isDefault = chapterObject.getString("default");
                chapter = parsed;
            } catch (JSONException e) {
                Log.e("BibleChapterParser", e.toString());
            }
        }

        return chapter;
    }

    /**
     * Null means the text could not be read as an object. An empty list means it was read but held
     * no usable chapters.
     */
    @Override
    public List<BibleChapter> parse(String rawContent) {
        List<BibleChapter> chapters = null;

        JSONObject rootObject = this.toJsonObject(rawContent);

        if (rootObject != null) {
            chapters = this.parseChapters(rootObject);
        }

        return chapters;
    }
}
