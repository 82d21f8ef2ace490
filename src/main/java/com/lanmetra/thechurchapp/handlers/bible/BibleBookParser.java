/*
 * Turns the books JSON text into BibleBook objects: parse checks that the text looks like an
 * object, reads its "books" array and converts each element. Failures stay at the level where they
 * happen. A bad root yields null and a missing array yields an empty list. An element that is not
 * an object, or lacks any of its five keys, is logged and skipped. Callers must treat both null
 * and an empty list as no data.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BibleBookParser implements BibleParser<BibleBook> {
    private List<BibleBook> parseBooks(JSONObject rootObject) {
        List<BibleBook> books = new ArrayList<>();

        JSONArray bookArray = getBooksArray(rootObject);

        // The null check in the loop condition turns a missing "books" array into an empty list
        // rather than an exception.
        for (int i = 0; bookArray != null && i < bookArray.length(); ++i) {
            BibleBook book = parseBook(getBookObject(bookArray, i));

            if (book != null)
                books.add(book);
        }

        return books;
    }

    private JSONObject getBookObject(JSONArray bookArray, int index) {
        JSONObject bookObject = null;

        try {
            bookObject = bookArray.getJSONObject(index);
        } catch (JSONException e) {
            Log.e("BibleBookParser", e.toString());
        }

        return bookObject;
    }

    private JSONArray getBooksArray(JSONObject rootObject) {
        JSONArray bookArray = null;

        try {
            bookArray = rootObject.getJSONArray("books");
        } catch (JSONException e) {
            Log.e("BibleBookParser", e.toString());
        }

        return bookArray;
    }

    /**
     * Rejects text not wrapped in braces before parsing and drops parse errors without logging,
     * returning null in both cases. rawContent itself must not be null, since it is trimmed first.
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
     * All five keys are required: getString throws on a missing key. Because the values go into a
     * temporary object first, a partly filled book is never returned.
     */
    private BibleBook parseBook(JSONObject bookObject) {
        BibleBook book = null;

        if (bookObject != null) {
            try {
                BibleBook parsed = new BibleBook();
                parsed.damId = bookObject.getString("dam_id");
                parsed.bookId = bookObject.getString("book_id");
                parsed.bookName = bookObject.getString("book_name");
                parsed.bookOrder = bookObject.getString("book_order");
                parsed.numberOfChapters = bookObject.getString("number_of_chapters");
                book = parsed;
            } catch (JSONException e) {
                Log.e("BibleBookParser", e.toString());
            }
        }

        return book;
    }

    /**
     * Returns null only when the root cannot be read; otherwise it returns a list, which may be
     * empty.
     */
    @Override
    public List<BibleBook> parse(String rawContent) {
        List<BibleBook> books = null;

        JSONObject rootObject = this.toJsonObject(rawContent);

        if (rootObject != null) {
            Log.d("BibleBookParser", rootObject.toString());
            books = this.parseBooks(rootObject);
        }

        return books;
    }
}
