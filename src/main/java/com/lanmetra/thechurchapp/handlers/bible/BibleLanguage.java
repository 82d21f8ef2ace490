/*
 * Holder for one language entry from the languages JSON: name and code strings plus lists of media
 * and delivery strings. toString fills a multi-line template for logging. The lists start out
 * empty, and the parser replaces media and delivery with the lists it builds.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import java.util.ArrayList;
import java.util.List;

public class BibleLanguage {
    private static String format = "Bible Language:\n\tLanguage Name: %s\n\tEnglish Name: %s\n\tLanguage Code: %s\n\tLanguage ISO: %s\n\tLanguage ISO Name: %s\n\tMedia: %s\n\tDelivery: %s\n";
    public String languageName;
    public String englishName;
    public String languageCode;
    public String languageIso;
    public String languageIsoName;
    public List<String> media = new ArrayList<>();
    public List<String> delivery = new ArrayList<>();
    public List<BibleVersion> sources = new ArrayList<>();

    @Override
    public String toString() {
        return String.format(format, this.languageName, this.englishName, this.languageCode, this.languageIso, this.languageIsoName, this.media.toString(), this.delivery.toString(), this.sources.toString());
    }
}
