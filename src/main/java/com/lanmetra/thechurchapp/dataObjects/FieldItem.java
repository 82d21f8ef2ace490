/*
 * List entry carrying a name, subtitle, handler name, link and flat string params, which can be
 * passed between components as a Parcelable. getNavigationHandler builds the handler lazily from
 * the handler name and link, and copies the params into it as extras. writeToParcel and the
 * private Parcel constructor must write and read the fields in the same order.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class FieldItem extends NavigationItem implements Parcelable
{
	protected HashMap<String, String> params;
	
	public FieldItem ()
	{
		params = new HashMap<String, String>();
	}
	
	/**
	 * The handler is created once, on the first call that has a handler name, so params added
	 * later never reach it. A handler value that is not a NavigationHandler yields null.
	 */
	@Override
	public NavigationHandler getNavigationHandler ()
	{
		if (handler == null && handlerName != null)
		{
			// Create the handler.
			NavigationHandler h = NavigationHandler.CreateHandler(handlerName, uri);
			if (h != null && !params.isEmpty())
			{
				Iterator<Entry<String, String>> entries = params.entrySet().iterator();
				while (entries.hasNext()) 
				{
					Entry<String, String> entry = entries.next();
					h.setExtra(entry.getKey().toString(), entry.getValue().toString());
				}
			}
			handler = h;
		}
		return handler instanceof NavigationHandler ? (NavigationHandler)handler : null;
	}
	
	//
	// flat params helper
	//
	public void putParam (String key, String value)
	{
		params.put(key, value);
	}
	
	//
	// IParcelable 
	//
	@Override
	public int describeContents ()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		// String data.
		dest.writeString(name);
		dest.writeString(subtitle);
		dest.writeString(handlerName);
		// A null link is written as an empty string, and the reader turns that back into a null
		// uri.
		dest.writeString(uri != null ? uri.toString() : "");
		
		// HashMap
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		if (params != null) 
		{
			Iterator<Entry<String, String>> entries = params.entrySet().iterator();
			while (entries.hasNext()) 
			{
				Entry<String, String> entry = entries.next();
				keys.add(entry.getKey().toString());
				values.add(entry.getValue().toString());
			}
		}
		dest.writeStringList(keys);
		dest.writeStringList(values);
		
		// Handler
		boolean hasHandler = handler != null && handler instanceof NavigationHandler;
		// Presence byte that tells the reader whether a handler parcelable follows.
		dest.writeByte((byte)(hasHandler ? 1 : 0));
		if (hasHandler) 
		{
			dest.writeParcelable((NavigationHandler)handler, 0);
		}
	}
	
	public static final Parcelable.Creator<FieldItem> CREATOR = new Parcelable.Creator<FieldItem>() {
        public FieldItem createFromParcel(Parcel in) {
            return new FieldItem(in);
        }
        public FieldItem[] newArray(int size) {
            return new FieldItem[size];
        }
    };
    
	/**
	 * Reads in writeToParcel's order: four strings, the key list, the value list, the presence
	 * byte, then the optional handler.
	 */
	private FieldItem (Parcel in)
	{
		name = in.readString();
		subtitle = in.readString();
		handlerName = in.readString();
		String uriStr = in.readString();
		if (StringUtils.isNotEmpty(uriStr)) { uri = Uri.parse(uriStr); }
		
		// HashMap
		ArrayList<String> keys = in.createStringArrayList();
		ArrayList<String> values = in.createStringArrayList();
		params = new HashMap<String, String>();
		for (int x = 0; x < keys.size(); x++) 
		{
			params.put(keys.get(x), values.get(x));
		}
		
		// Handler 
		boolean hasHandler = in.readByte() > 0;
		if (hasHandler) 
		{
			this.handler = in.readParcelable(NavigationHandler.class.getClassLoader());
		}
	}
}
