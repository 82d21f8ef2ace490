/*
 * Holds an event's start, end and all-day flag, and turns them into calendar end times and
 * localized display text. DateRangeInfo classifies the start/end pair and is cached on first use,
 * as is the description built from it. Both therefore reflect the dates as they were at that first
 * call. setLegacyDatesAndTimes fills the dates from separate date and time strings. It merges each
 * time of day onto its date in a zone derived from the start string.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class EventItem
{
	public static final String TAG = "EventItem";
	
    @Expose public Date startDate;
    @Expose public Date endDate;
    @Expose public boolean allDay;
    
    private String dateDescription;
    
    private DateRangeInfo dateRangeInfo;
    
    /**
     * When either date is null, every flag stays false.
     */
    public class DateRangeInfo
    {
    	public boolean rangeExists;
    	public boolean rangeIsValid;
    	public boolean rangeExceedsOneDay;
    	public boolean rangeExceedsOneMonth;
     	
    	public DateRangeInfo (Date start, Date end)
    	{
    		rangeExists = (start != null && end != null);
    		if (rangeExists)
    		{
    			// Compares day-of-month numbers, not elapsed time. A start on day 31 and an end on
    			// day 1 of the next month give 1 - 31 = -30, so the result is false.
    			rangeExceedsOneDay = rangeCrossesCalendarDelta(start, end, Calendar.DAY_OF_MONTH, 1);
    			rangeExceedsOneMonth = rangeAtLeastCalendarDelta(start, end, Calendar.MONTH, 1);
    			// Valid only when the end is strictly after the start and short of a full month.
    			// Equal times or a span of a month or more are invalid.
    			rangeIsValid = (end != null && ((end.getTime() - start.getTime()) > 0)) && !rangeExceedsOneMonth;
    		}
    	}
    	
    	private boolean rangeCrossesCalendarDelta (Date startDate, Date endDate, int calendarField, int delta)
    	{
    		boolean result = false;
    		if (startDate != null && endDate != null)
    		{
    			Calendar cal = Calendar.getInstance();
    			cal.setTime(startDate);
    			int iniValue = cal.get(calendarField);
    			cal.setTime(endDate);
    			int deltaValue = cal.get(calendarField) - iniValue;
    			if (deltaValue >= delta)
    			{
    				result = true;
    			}
    		}
    		return result;
    	}
    	
    	/**
    	 * Adds delta units of calendarField to the start and checks that the end is not before
    	 * that point. For example, a start on the 15th with a one-month delta needs an end on or
    	 * after the 15th of the next month.
    	 */
    	private boolean rangeAtLeastCalendarDelta (Date startDate, Date endDate, int calendarField, int delta)
    	{
    		boolean result = false;
    		if (startDate != null && endDate != null)
    		{
    			Calendar cal = Calendar.getInstance();
    			cal.setTime(startDate);
    			cal.add(calendarField, delta);
    			long deltaValue = endDate.getTime() - cal.getTimeInMillis();
    			if (deltaValue >= 0)
    			{
    				result = true;
    			}
    		}
    		return result;
    	}
    }
    
    /**
     * Keeps the time of day from override and takes year and day-of-year from source, both read in
     * tz. A source on day 100 with an override at 14:30 gives day 100 at 14:30.
     */
    private Date applyTimeOverride (Date source, Date override, TimeZone tz)
    {
        GregorianCalendar launchDateCal = new GregorianCalendar();
        launchDateCal.setTimeZone(tz);
    	launchDateCal.setTime(source);
        GregorianCalendar overrideCal = new GregorianCalendar();
        overrideCal.setTimeZone(tz);
        overrideCal.setTime(override);
        overrideCal.set(Calendar.YEAR, launchDateCal.get(Calendar.YEAR));
    	overrideCal.set(Calendar.DAY_OF_YEAR, launchDateCal.get(Calendar.DAY_OF_YEAR));
    	return overrideCal.getTime();
    }
    
    /**
     * Time of day in tz as milliseconds. For example, 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 =
     * 3723004.
     */
    private int getMsFromMidnight (Date date, TimeZone tz)
    {
    	GregorianCalendar cal = new GregorianCalendar();
    	cal.setTimeZone(tz);
    	cal.setTime(date);
    	int ms;
    	ms = (((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000;
    	ms += cal.get(Calendar.MILLISECOND);													// plus ms.
    	return ms;
    }
    
    /**
     * For an invalid range, calendars get the start plus one hour. With no start, the stored end
     * is returned, even if it is null.
     */
    public Date getCalendarEndDate ()
    {
    	Date result = endDate;
    	
    	DateRangeInfo info = getDateRangeInfo();
    	
    	if (!info.rangeIsValid && startDate != null)
    	{
    		Calendar c = Calendar.getInstance();
    		c.setTime(startDate);
    		c.add(Calendar.HOUR_OF_DAY, 1);
    		result = c.getTime();
    	}
    	
    	return result;
    }
    
    /**
     * Stays null while there is no start date.
     */
    public String getDateDescription ()
    {
    	if (dateDescription == null && startDate != null)
    	{
    		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
    		if (!allDay)
    		{
    			flags = flags | DateUtils.FORMAT_SHOW_TIME;
    		}
    		
    		DateRangeInfo info = getDateRangeInfo();
    		
    		if (info.rangeIsValid && info.rangeExceedsOneDay)
    		{
    			// Valid ranges that cross a day boundary drop the weekday.
    			flags = (flags & ~DateUtils.FORMAT_SHOW_WEEKDAY);
    		}
    		
    		if (info.rangeIsValid)
    		{
    			long endMillis = endDate.getTime();
    			// Add a 1 sec offset if range is valid and spans multiple days (or all day event) and end time is midnight.
    			if ((info.rangeExceedsOneDay || allDay) && getMsFromMidnight(endDate, TimeZone.getDefault()) == 0)
    			{
    				endMillis += 1000L;
    			}
    			dateDescription = DateUtils.formatDateRange(TheChurchApp.getContext(), startDate.getTime(), endMillis, flags);
    		}
    		else
    		{
    			// Without a valid range, only the start is formatted.
    			dateDescription = DateUtils.formatDateTime(TheChurchApp.getContext(), startDate.getTime(), flags);
    		}
    	}
    	return dateDescription;
    }
    
    public DateRangeInfo getDateRangeInfo ()
    {
    	if (dateRangeInfo == null)
    	{
    		dateRangeInfo = new DateRangeInfo(startDate, endDate);
    	}
    	return dateRangeInfo;
    }
    
    /**
     * Times use the US "hh:mm aa" form, such as "02:30 PM".
     */
    public void setLegacyDatesAndTimes (String startDateString, String startTimeString, String endDateString, String endTimeString)
    {
        startDate = StringUtils.parseDate(TAG, startDateString);
        endDate = StringUtils.parseDate(TAG, endDateString);
        
        DateFormat sf = new SimpleDateFormat("hh:mm aa", Locale.US);
        
        Date startTime = null;
        Date endTime = null;
        
        TimeZone tz = TimeZone.getDefault();
        
        // The raw offset comes from the start string. It is lowered by one hour when the start
        // falls in daylight time under that zone.
        int tzOffsetMs = StringUtils.parseTimeZoneOffset(startDateString);
        tz.setRawOffset(tzOffsetMs);
    	if (startDate != null && tz.inDaylightTime(startDate)) 
    	{
    		tz.setRawOffset((int) (tzOffsetMs - DateUtils.HOUR_IN_MILLIS));
    	}
    	sf.setTimeZone(tz);
        
        try
        {
        	if (StringUtils.isNotEmpty(startTimeString))
            {
            	startTime = sf.parse(startTimeString);
            }
            if (StringUtils.isNotEmpty(endTimeString))
            {
            	endTime = sf.parse(endTimeString);
            }
        }
        catch (Exception e)
        {
        }
        
        if (startDate != null && startTime != null)
        {
        	startDate = applyTimeOverride(startDate, startTime, tz);
        }
        if (endDate != null && endTime != null)
        {
        	endDate = applyTimeOverride(endDate, endTime, tz);
        }
        else if (endDate == null && startTime != null && endTime != null)
        {
        	endDate = applyTimeOverride(startDate, endTime, tz);
        }
        
        // Set allDay to true if no time was ever set...
        if ( (startTime == null || getMsFromMidnight(startTime, tz) == 0) &&
        	 (endTime == null || getMsFromMidnight(endTime, tz) == 0) &&
        	 (startDate == null || getMsFromMidnight(startDate, tz) == 0) &&
        	 (endDate == null || getMsFromMidnight(endDate, tz) == 0) )
        {
            allDay = true;
        }
    }
}
