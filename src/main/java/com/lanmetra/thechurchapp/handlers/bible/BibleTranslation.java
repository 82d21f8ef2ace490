/*
 * Holds one translation entry as filled in by BibleTranslationParser, one public field per JSON
 * key. Every value is kept as the raw string from the feed. The only non-string field is the
 * delivery list.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the data describing a given Bible translation version.
 */
public class BibleTranslation {
	
	/**
	 * Every field stays null until a parser sets it. rightToLeft and the date-like fields are not
	 * converted, so callers must interpret the text themselves.
	 */
	public String damId, fcbhId, volumeName, status, expiration, languageCode, languageName, languageEnglish;
	public String languageIso, languageIsoName, versionCode, versionName, versionEnglish, collectionCode, collectionName;
	public String updatedOn, rightToLeft, sku, media, mediaType;
	public List<String> delivery;

	/**
	 * Delivery starts as an empty list so callers can append to it without a null check.
	 * BibleTranslationParser replaces it with a fresh list anyway.
	 */
	public BibleTranslation() {
		this.delivery = new ArrayList<String>();
	}

	@Override
	public String toString() {
		// Produces one "this.name :value" line per field for logging. Unset fields print as
		// "null", and delivery prints through List.toString, so two entries appear as "[a, b]".
		// Delivery must not be null here.
		String output = "";
		output += "this.damId :" + damId + "\n";
		output += "this.fcbhId :" + fcbhId + "\n";
		output += "this.volumeName :" + volumeName + "\n";
		output += "this.status :" + status + "\n";
		output += "this.expiration :" + expiration + "\n";
		output += "this.languageCode :" + languageCode + "\n";
		output += "this.languageName :" + languageName + "\n";
		output += "this.languageEnglish :" + languageEnglish + "\n";
		output += "this.languageIso :" + languageIso + "\n";
		output += "this.languageIsoName :" + languageIsoName + "\n";
		output += "this.versionCode :" + versionCode + "\n";
		output += "this.versionName :" + versionName + "\n";
		output += "this.versionEnglish :" + versionEnglish + "\n";
		output += "this.collectionCode :" + collectionCode + "\n";
		output += "this.collectionName :" + collectionName + "\n";
		output += "this.updatedOn :" + updatedOn + "\n";
		output += "this.rightToLeft :" + rightToLeft + "\n";
		output += "this.sku :" + sku + "\n";
		output += "this.media :" + media + "\n";
		output += "this.mediaType :" + mediaType + "\n";
		output += "this.delivery.toString() :" + delivery.toString() + "\n";
		return output;
	}
}
