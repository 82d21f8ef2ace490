/*
 * One row of a table: a title, subtitle, position, date, images or thumbnail, and a list of
 * actions whose first entry is the row's handler. Rows sort by compareTo with higher positions
 * first and position 0 last, or by TIMESTAMP_ORDER from the oldest date. copy and reuse allow one
 * row to be filled, stored as a copy and cleared for the next. Image lookups fall back to
 * thumbnailUrl when no ImageSet is present.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.LangUtil;
import com.lanmetra.util.NetUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TableRow implements Comparable<TableRow> {

	/***************************************************************************
	 * Constants
	 ***************************************************************************/

	private static final int HASH_CODE_EMPTY = 0;

	/***************************************************************************
	 * Members
	 ***************************************************************************/

	@Expose
	@SerializedName("subtitle")
	private String alternative;

	/**
	 * The first entry is the row's handler, read by getHandler and replaced by setHandler.
	 */
	@Expose
	public List<ActionHandler> actions;

	/**
	 * Kept as a string; intPosition converts it for sorting.
	 */
	@Expose
	private String position = null;

	@Expose
	@SerializedName("title")
	private String name = null;
	/**
	 * Not filled by Gson; used by the image lookups only when images is null.
	 */
	private URL thumbnailUrl;

	@Expose
	private Date date;

	@Expose
	private ImageSet images;

	@Expose
	public NetUtil.ConnectionFilter requireNetwork = NetUtil.ConnectionFilter.Any;

	@Expose
	@SerializedName("sapid")
	public String sapId;

	private int hashCode = HASH_CODE_EMPTY;

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/
	
	public TableRow copy () {
		// Copies only name, subtitle, actions, position, date and thumbnail; images,
		// requireNetwork and sapId keep their defaults. The actions list object is shared between
		// the two rows, not duplicated.
		TableRow row = new TableRow();
		row.name = name;
		row.alternative = alternative;
		row.actions = actions;
		row.position = position;
		row.date = date;
		row.thumbnailUrl = thumbnailUrl;
		return row;
	}

	public List<ActionHandler> getActions() {
		return actions;
	}

	public String getAlternative() {
		return alternative;
	}

	public Date getDate() {
		return date;
	}

	public ActionHandler getHandler() {
		// Null for a null or empty list.
		return (actions != null && actions.size() > 0) ? actions.get(0) : null;
	}

	public String getName() {
		return name;
	}
	
	public ImageSpec getOptimalImageSpecForWidth(int width) {
		ImageSpec imageSpec = null;
		// Without an ImageSet, a new ImageSpec carries just the thumbnail URL, which may itself be
		// null.
		if (images != null) {
			imageSpec = images.getOptimalImageSpecForWidth(width);
		} else {
			imageSpec = new ImageSpec();
			imageSpec.url = thumbnailUrl;
		}
		return imageSpec;
	}
	
	public String getOptimalKeyForWidth(int targetWidth) {
		if (images != null) {
			return images.getOptimalKeyForWidth(targetWidth);
		}
		return null;
	}

	public URL getOptimalUrlForWidth(int targetWidth) {
		if (images != null) {
			return images.getOptimalUrlForWidth(targetWidth);
		}

		return thumbnailUrl;
	}

	public String getPosition() {
		return position;
	}

	public URL getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int intPosition() {
		// compareTo calls this repeatedly, so the string is parsed on each call.
		return LangUtil.parseIntOrZero(position);
	}

	public void reuse() {
		name = null;
		alternative = null;
		actions = null;
		// Position is reset to "" rather than null.
		position = "";
		date = null;
		thumbnailUrl = null;
	}

	public void setAlternative(String alternative) {
		this.alternative = alternative;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}

	public void setHandler(ActionHandler handler) {
		// Example: actions [a, b] becomes [h, b]; a null list becomes [h].
		if (actions == null) {
			actions = new ArrayList<ActionHandler>();
		} else if (actions.size() > 0) {
			actions.remove(0);
		}
		actions.add(0, handler);
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}

	public void setThumbnailUrl(URL url) {
		thumbnailUrl = url;
	}

	@Override
	public String toString() {
		return name;
	}

	/***************************************************************************
	 * Interfaces
	 ***************************************************************************/

	@Override
	public int compareTo(TableRow other) {
		// A null row gives 1; rows with a position of 0 sort after positioned rows and tie with
		// each other.
		int cmp = 1;
		if (other == null) {
			cmp = 1;
		} else if (intPosition() == 0 || other.intPosition() == 0) {
			// e.g. position 0 against 3 gives 1 - 0 = 1, so the row without a position sorts
			// after.
			cmp = (intPosition() == 0 ? 1 : 0) - (other.intPosition() == 0 ? 1 : 0);
		} else if (intPosition() > other.intPosition()) {
			// Example: 5 against 3 gives -1, so higher positions come first; 3 against 5 keeps the
			// initial 1.
			cmp = -1;
		} else {
			if (intPosition() == other.intPosition()) {
				cmp = 0;
			}
		}
		return cmp;
	}

	/**
	 * Ascending by date; a missing date counts as time 0, so rows without a date come first.
	 */
	static final Comparator<TableRow> TIMESTAMP_ORDER = new Comparator<TableRow>() {
		public int compareTimestamps(TableRow rowOne, TableRow rowTwo) {
			long t1, t2;

			if (rowOne == null || rowTwo == null) {
				Log.e("TableRow", "Timestamp Comparator found null TableRow");
			}
			t1 = (rowOne.getDate() == null) ? 0 : rowOne.getDate().getTime();
			t2 = (rowTwo.getDate() == null) ? 0 : rowTwo.getDate().getTime();

			// Compares instead of subtracting, since the difference of two long times would not
			// fit the int result.
			return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
		}

		@Override
		public int compare(TableRow rowOne, TableRow rowTwo) {
			return compareTimestamps(rowOne, rowTwo);
		}
	};
}
