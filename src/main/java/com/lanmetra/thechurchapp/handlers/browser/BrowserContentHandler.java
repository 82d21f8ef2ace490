/*
 * Holds the Gson and parcel fields for browser content: a content URL, a sharing block, and an id
 * stored under the JSON key "sapid". getContentUrl falls back to a URL built from the feed source
 * when no URL was deserialized. Only the id is added to the parcel, written after the base class
 * state and read back in the same order.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;

/**
 * The shared ContentHandlerCreator rebuilds instances from parcels through readFromParcel.
 */
public class BrowserContentHandler extends ContentHandler {
	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ContentHandlerCreator();

	@Expose(serialize = false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;
	@Expose
	public URL contentUrl = null;

    /**
     * A deserialized contentUrl wins, and otherwise the feed source string is converted on each
     * call.
     */
    public URL getContentUrl() {
        return this.contentUrl != null ? this.contentUrl : StringUtils.toUrl("ActionHandler", this.getFeedSource());
    }
	
	@Expose
	@SerializedName("sapid")
	public String sapId = null;
	
	/**
	 * Must read exactly what writeToParcel writes and in the same order, the base state first and
	 * then sapId; contentUrl and sharingData are not carried through a parcel.
	 */
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		sapId = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(sapId);
	}
}
