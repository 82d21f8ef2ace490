/*
 * Holds event detail data and picks EventDetailFragment as its fragment; when the Amazon map
 * provider is active, it also switches the intent to the Amazon map activity. It derives display
 * strings from the inherited subtitle and description and from the first event. Image URLs come
 * from a parsed image store when one is present, otherwise from the inherited image set.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

public class EventDetailHandler extends DetailHandler 
{	
	public ImageUrlStore imageResourceSet = null;
	private String calendarEventDescription;
	@Expose
	public List<EventItem> events;
	@Expose
	public Location location;

	public EventDetailHandler()
	{
		super();
		
		type = HandlerType.EventDetail;
		// location starts as an empty Location rather than null.
		this.location = new Location();
	}
	
	public String getCalendarEventDescription()
	{
		// The result is cached, so later changes to subtitle or description are not picked up.
		// When neither has text, the null result is recomputed on every call.
		if(calendarEventDescription == null)
		{
			Boolean hasSubtitle = StringUtils.hasText(this.subtitle);
			Boolean hasDescription = StringUtils.hasText(this.description);
			
			// For example, subtitle Youth Night and description Bring a friend are joined by the
			// platform line separator that %n produces.
			if(hasSubtitle && hasDescription)
				calendarEventDescription = String.format("%s%n%s", this.subtitle, this.description);
			else if(hasSubtitle)
				calendarEventDescription = this.subtitle;
			else if(hasDescription)
				calendarEventDescription = this.description;
		}			
			
		return calendarEventDescription;
	}
	
	public String getDateDescription()
	{
		String description = null;
		
		// Only the first event's date text is used, and a null or empty list gives null.
		if(events != null && events.size() > 0)
			description = events.get(0).getDateDescription();
			
		return description;
	}
	
	@Override
	public HandlerFragment getFragment()
	{
		if(fragment == null)
			fragment = new EventDetailFragment(this);
		
		return fragment;
	}
	
	public URL getImageUrl(int targetWidth)
	{
		URL result = null;
		
		// A parsed image store wins over images, and targetWidth matters only in the fallback.
		if(imageResourceSet != null)
			result = imageResourceSet.getUrl(ImageUrlStore.ImageType.IMAGE);
		else if(this.images != null)
			result = this.images.getOptimalUrlForWidth(targetWidth);
		
		return result;
	}

	@Override
	public Intent getIntent(Context context)
	{
		Intent result = super.getIntent(context);
		
		// Only the activity class changes; the rest of the intent that the superclass built is
		// kept.
		if(LocationUtil.getMapProvider() == LocationUtil.MapProvider.AMAZON)
			result.setClass(context, AmazonEventMapActivity.class);

		return result;
	}
	
	@Override
	public ContentParser getParser()
	{
		return new EventDetailParser();
	}

	public String printDuration()
	{
		return "finish";
	}
}
