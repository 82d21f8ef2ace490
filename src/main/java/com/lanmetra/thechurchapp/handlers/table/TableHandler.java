/*
 * Navigation handler backing a list or grid of TableRow entries, filled from the "items" and
 * "title" keys. The inherited header supplies the banner, featured items and a fallback title.
 * getFragment picks TableGridFragment on tablets and TableFragment otherwise and caches it.
 * selectedIndex is parceled after the superclass state, and the static CreateHandler builds a
 * handler from JSON, defaulting the style to "list".
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

/**
 * A Navigation Handler instantiated when a TableFragment is needed. Can be loaded directly into a FragmentActivity.
 */
public class TableHandler extends NavigationHandler {

	/***************************************************************************
	 * Constants
	 ***************************************************************************/

	public static final String JSON_KEY_STYLE = "style";
	/**
	 * Style used when the JSON has no style text.
	 */
	public static final String JSON_VALUE = "list";
	private static final String TAG = "TableHandler";

	/***************************************************************************
	 * Members
	 ***************************************************************************/

	/** title of this tableHandler */
	public String headerTitle;
	/**
	 * Separate from headerTitle, which Gson does not fill and which overrides the header title in
	 * getHeaderTitle.
	 */
	@Expose
	@SerializedName("title")
	public String tableTitle;
	/** Rows backing this tableHandler's TableFragment/GridFragment */
	@Expose
	@SerializedName("items")
	public List<TableRow> tableRows;

	/** <code>HandlerFragment</code> backing this handler */
	protected HandlerFragment fragment = null;

	/**
	 * Starts at -1, below any row index; carried through parceling.
	 */
	@Expose
	public int selectedIndex = -1;

	/***************************************************************************
	 * Constructor
	 ***************************************************************************/

	public TableHandler() {
		super();
		type = HandlerType.Table;
	}

	/***************************************************************************
	 * Private Methods
	 ***************************************************************************/

	private boolean hasHeaderItems(Header.HeaderStyle style) {
		// True only when a header exists, its style matches, and it has at least one item.
		if (header != null && header.style == style && header.items != null && !header.items.isEmpty())
			return true;
		return false;
	}

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	public URL getBannerUrl() {
		// First header image URL picked for screen width, or null when there is no header or no
		// URLs.
		if (header != null) {
			List<URL> urls = header.getImageUrls(ImageSet.TARGET_WIDTH_SCREEN);
			if (urls != null && !urls.isEmpty()) {
				return urls.get(0);
			}
		}
		return null;

	}

	/**
	 * Get the <code>HandlerFragment</code> backing this handler, or instantiate one if it hasn't been loaded yet.
	 */
	public HandlerFragment getFragment() {
		if (fragment == null) {
			// Chosen once per handler; the cached fragment is kept even if DeviceUtil.isTablet
			// later answers differently.
			if (DeviceUtil.isTablet()) {
				fragment = new TableGridFragment(this);
			} else {
				fragment = new TableFragment(this);
			}
		}
		return fragment;
	}

	public HeaderItem getHeaderItem(int position) {
		// Position handling is left to Header.getItem; null without a header.
		if (header != null) {
			return header.getItem(position);
		} else {
			return null;
		}
	}

	public String getHeaderTitle() {
		// An explicitly set headerTitle wins over the header's own title; null if neither exists.
		if (this.headerTitle != null) {
			return this.headerTitle;
		} else if (header != null) {
			return header.title;
		}
		return null;
	}

	/** the parser to use for TableHandlers */
	public ContentParser getParser() {
		return new TableParser();
	}

	public boolean hasBanner() {
		return hasHeaderItems(Header.HeaderStyle.Banner);
	}

	public boolean hasFeaturedItems() {
		return hasHeaderItems(Header.HeaderStyle.Featured);
	}

	/**
	 * read contents of this handler from a parceled object
	 */
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// Read after the superclass fields, matching the order in writeToParcel.
		selectedIndex = in.readInt();
	}

	/**
	 * Write object to Parcel
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(selectedIndex);
	}

	public static NavigationHandler CreateHandler(JsonObject json) {
		String style = StringUtils.getString(json, JSON_KEY_STYLE);
		// A missing or textless style becomes "list"; e.g. JSON with only a url key gives
		// CreateHandler("list", thatUrl).
		if (!StringUtils.hasText(style)) {
			style = JSON_VALUE;
		}
		String url = StringUtils.getString(json, "url");
		// Resolves to the inherited static NavigationHandler.CreateHandler(String, String).
		return CreateHandler(style, url);
	}

}
