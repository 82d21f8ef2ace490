/*
 * Lists translations grouped by language. The list is fetched from a URL built from the handler's
 * organization id and parsed with BibleTranslationVersionParser. Tapping a translation stores its
 * language and version codes on the shared handler, marks the Bible text for reload and closes the
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.life360church.R;

import java.util.List;

public class BibleTranslationsFragment extends BibleListFragment<BibleVersion> {
	/**
	 * The %d placeholder takes the organization id. For example, id 42 gives
	 * ".../translations/all/42.json".
	 */
	private static String translationsUrlFormat = "http://bibleapi.example/bible/translations/all/%d.json";
	
	protected BibleTranslationAdapter adapter = null;
	
	public BibleTranslationsFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public BibleTranslationsFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	protected BibleAdapter<BibleVersion> createAdapter(HandlerListFragment fragment, List<BibleVersion> listItems, BibleHandler handler) {
		// The adapter is created once and cached, and onItemClick reads rows from it. Later calls
		// return the same adapter and ignore the new listItems argument.
		if(this.adapter == null) {
			this.adapter = new BibleTranslationAdapter(fragment, listItems, handler);
		}
		return this.adapter;
	}

	@Override
	protected String getUrl() {
		return String.format(translationsUrlFormat, Integer.valueOf(this.handler.organizationId));
	}

	@Override
	protected BibleParser<BibleVersion> createParser() {
		return new BibleTranslationVersionParser();
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.bible_version_row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only a non-null translation changes the selection.
		BibleTranslation translation = this.adapter.getTranslation(position);
		if (null != translation) {
			this.handler.language = translation.languageCode;
			this.handler.version = translation.versionCode;

			// The reload flag is set before the activity finishes, together with the new codes, so
			// the Bible text is reloaded for the new selection.
			this.handler.shouldReloadBibleText = true;
			getActivity().finish();
		}
	}
}
