/*
 * Holds one chapter's id, name and default flag exactly as the JSON gives them.
 */
package com.lanmetra.thechurchapp.handlers.bible;

/**
 * One chapter entry from the chapters JSON; all fields are kept as strings.
 */
public class BibleChapter {
    public String chapterId;
    public String chapterName;
    public String isDefault;
}
