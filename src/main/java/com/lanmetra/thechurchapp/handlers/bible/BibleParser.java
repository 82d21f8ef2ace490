/*
 * Turns downloaded text into the list of items that a Bible list fragment shows.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import java.util.List;

public interface BibleParser<T> {
    public List<T> parse(String rawContent);
}
