/*
 * Holds string tests and the readers that turn raw feed text into values. Many methods are aliases
 * of one shared rule: parseString trims and maps null to "", sanitize collapses whitespace, and
 * trimToNull maps blank to null. The tag argument is used only for logging. parseUrl and the
 * number, duration and date readers log bad input under it and fall back to 0 or null; the text
 * readers never log.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe string tests and the parsing of feed values; the parse methods take the caller's log
 * tag and log the values they cannot read.
 */
public class StringUtils
{
	/**
	 * Formats are tried in order, most specific first, after parseDate has rewritten the offset
	 * into the +hhmm form that Z reads.
	 */
	private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
	/**
	 * Captures the sign, hours and minutes of an offset at the end of the string, with or without
	 * the colon.
	 */
	private static final Pattern ZONE = Pattern.compile("([+-])(\\d{2}):?(\\d{2})$");

	// TESTS

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s)
	{
		return isEmpty(s);
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	public static boolean hasText(String s)
	{
		// Whitespace-only text counts as having no text, unlike isEmpty.
		return s != null && s.trim().length() > 0;
	}

	public static boolean isNotBlank(String s)
	{
		return hasText(s);
	}

	/**
	 * Tells an XML feed from a JSON one by its first non-blank character.
	 */
	public static boolean isXml(String s)
	{
		return s != null && s.trim().startsWith("<");
	}

	public static String getString(JsonObject json, String key)
	{
		JsonElement e = json.get(key);
		// Gives null for a missing key and for JSON null, objects or arrays; numbers and booleans
		// come back as their text.
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	// TEXT

	public static String trimToNull(String tag, String s)
	{
		String t = s != null ? s.trim() : null;
		return isEmpty(t) ? null : t;
	}

	public static String parseOptionalString(String tag, String s)
	{
		return trimToNull(tag, s);
	}

	public static String parseString(String tag, String s)
	{
		// Never returns null: null input becomes "".
		return s != null ? s.trim() : "";
	}

	public static String parseText(String tag, String s)
	{
		return parseString(tag, s);
	}

	public static String parseLine(String tag, String s)
	{
		return parseString(tag, s);
	}

	public static String parsePriorityText(String tag, String s)
	{
		return parseString(tag, s);
	}

	/**
	 * Trims and collapses every run of whitespace, newlines included, to one space.
	 */
	public static String sanitize(String tag, String s)
	{
		// For example, "  a\n\tb  " gives "a b"; null stays null.
		return s != null ? s.trim().replaceAll("\\s+", " ") : null;
	}

	public static String sanitizeString(String tag, String s)
	{
		return sanitize(tag, s);
	}

	public static String sanitizeText(String tag, String s)
	{
		return sanitize(tag, s);
	}

	public static String sanitizeTitle(String tag, String s)
	{
		return sanitize(tag, s);
	}

	public static String clean(String tag, String s)
	{
		return sanitize(tag, s);
	}

	public static String cleanOrNull(String tag, String s)
	{
		// sanitize already trims, so this step only turns an empty result into null.
		return trimToNull(tag, sanitize(tag, s));
	}

	/**
	 * A blank path (as a serialized empty field) gives null.
	 */
	public static String normalizePath(String tag, String s)
	{
		String t = trimToNull(tag, s);
		// File.getPath drops repeated and trailing separators, so "a//b/" becomes "a/b".
		return t != null ? new File(t).getPath() : null;
	}

	// URLS

	public static URL parseUrl(String tag, String s)
	{
		String t = trimToNull(tag, s);
		URL url = t != null ? NetUtil.parseUrl(t) : null;
		// Only a non-blank value that fails to parse is logged; blank input quietly gives null.
		if (url == null && t != null)
			Log.w(tag, "Invalid URL: " + t);
		return url;
	}

	public static URL toUrl(String tag, String s)
	{
		String t = trimToNull(tag, s);
		return t != null ? NetUtil.toUrl(t) : null;
	}

	public static URL sanitizeUrl(String tag, String s)
	{
		String t = trimToNull(tag, s);
		// Only spaces are escaped before parsing; every other character goes through as given.
		return t != null ? parseUrl(tag, t.replace(" ", "%20")) : null;
	}

	public static Uri parseUri(String tag, String s)
	{
		String t = trimToNull(tag, s);
		return t != null ? Uri.parse(t) : null;
	}

	public static Uri toUri(String tag, String s)
	{
		return parseUri(tag, s);
	}

	// NUMBERS AND DATES

	public static int parseInt(String tag, String s)
	{
		try
		{
			// Null input and values beyond int range throw here and are caught like bad text,
			// giving 0.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			Log.w(tag, "Invalid integer: " + s);
			return 0;
		}
	}

	public static double parseDouble(String tag, String s)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (Exception e)
		{
			Log.w(tag, "Invalid number: " + s);
			return 0;
		}
	}

	public static double parseNumber(String tag, String s)
	{
		return parseDouble(tag, s);
	}

	/**
	 * Seconds from "ss", "mm:ss" or "h:mm:ss"; 0 when unreadable.
	 */
	public static double parseDuration(String tag, String s)
	{
		double seconds = 0;
		try
		{
			// Each part multiplies the running total by sixty before adding itself: "1:02:03"
			// gives (1*60+2)*60+3 = 3723 seconds, and "1:30.5" gives 90.5.
			for (String part : s.trim().split(":"))
				seconds = seconds * 60 + Double.parseDouble(part);
		}
		catch (Exception e)
		{
			Log.w(tag, "Invalid duration: " + s);
			// Resets any partial sum, so a bad later part never leaves a half-read value.
			seconds = 0;
		}
		return seconds;
	}

	/**
	 * ISO-8601 date and time, as the platform writes it ("2015-03-01T10:00:00-0500", also with
	 * "-05:00", "Z" or milliseconds), or a bare date; null when unreadable.
	 */
	public static Date parseDate(String tag, String s)
	{
		String t = trimToNull(tag, s);
		if (t == null)
			return null;
		// Rewrites a trailing "Z" to "+0000" and "-05:00" to "-0500", the forms SimpleDateFormat's
		// Z letter reads.
		t = t.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		for (String format : DATE_FORMATS)
		{
			try
			{
				// A new formatter is made each time. Locale.US fixes how the pattern is read, and
				// the forms without an offset are read in the device's default time zone.
				return new SimpleDateFormat(format, Locale.US).parse(t);
			}
			catch (ParseException e)
			{
			}
		}
		Log.w(tag, "Invalid date: " + s);
		return null;
	}

	/**
	 * The offset in milliseconds of a date string ending in "+hh:mm", "+hhmm" or "Z"; else 0.
	 */
	public static int parseTimeZoneOffset(String date)
	{
		// A trailing "Z" does not match the pattern and gives 0, which is its offset. "-05:30"
		// gives -(5*60+30)*60000 = -19800000.
		Matcher m = date != null ? ZONE.matcher(date.trim()) : null;
		if (m == null || !m.find())
			return 0;
		int minutes = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
		return ("-".equals(m.group(1)) ? -minutes : minutes) * 60000;
	}
}
