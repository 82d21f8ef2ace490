/*
 * Pairs one BibleLanguage with its translations and exposes those translations through getItems.
 * toString needs both fields to be non-null.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import com.lanmetra.thechurchapp.api.ItemsProvider;

import java.util.List;

public class BibleVersion implements ItemsProvider {
	public BibleLanguage language;
	public List<BibleTranslation> translations;

	@Override
	public List<?> getItems() {
		return translations;
	}
	
	@Override
	public String toString() {
		String output = "Bible Version:";
		output += "\n\tLanguage: " + language.toString();
		output += "\n\tTranslations: " + translations.toString();
		return output;
	}
}
