/*
 * Binds a sectioned list in which each BibleVersion supplies a language header row and each of its
 * translations supplies an item row. Both kinds use one row layout, and each bind shows one
 * sub-row and hides the other. Item rows compare the translation's version and language codes with
 * the handler's current selection to set the current-row indicator.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class BibleTranslationAdapter extends BibleAdapter {

	public BibleTranslationAdapter(HandlerListFragment fragment, List entries, BibleHandler handler) {
		super(fragment, entries, handler);
	}

	/**
	 * Recycled views may come from either row kind, so each bind sets both sub-rows explicitly.
	 * This keeps exactly one sub-row visible.
	 */
	private void setHeaderVisible(View convertView, boolean headerVisible) {
		View headerRow = convertView.findViewById(R.id.bible_header_row);
		View translationRow = convertView.findViewById(R.id.bible_translation_row);

		ViewUtil.setViewVisible(headerRow, headerVisible);
		ViewUtil.setViewVisible(translationRow, !headerVisible);
	}
	
	/**
	 * The cast throws ClassCastException if the entry at this position is not a BibleTranslation.
	 */
	public BibleTranslation getTranslation(int position) {
		return (BibleTranslation) this.getEntry(position);
	}

	@Override
	public boolean usesSections() {
		return true;
	}

	protected void bindHeader(int position, View convertView, BibleVersion header) {
		setHeaderVisible(convertView, true);

		TextView headerText = (TextView) convertView.findViewById(R.id.bible_header_name);
		headerText.setText(header.language.languageName);
	}

	@Override
	protected void bindSectionHeader(int position, View convertView, Object header) {
		this.bindHeader(position, convertView, (BibleVersion) header);

	}

	@Override
	protected void bindSectionItem(int position, View convertView, Object entry) {
		setHeaderVisible(convertView, false);

		BibleTranslation translation = (BibleTranslation) entry;

		TextView translationText = (TextView) convertView.findViewById(R.id.bible_translation_name);
		translationText.setText(translation.versionName);
		
		// Concatenates the codes in the same order as the handler's values. For example, version
		// "ESV" plus language "ENG" gives "ESVENG", which is marked current when the handler holds
		// version "ESV" and language "ENG".
		String id = translation.versionCode + translation.languageCode;
		String currentId = this.handler.version + this.handler.language;

		ImageView rowIndicator = (ImageView) convertView.findViewById(R.id.bible_translation_current);
		this.setRowIndicator(rowIndicator, id, currentId);
	}
}
