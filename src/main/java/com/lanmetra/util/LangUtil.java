/*
 * Offers null-safe tests and conversions, mostly by forwarding to StringUtils and NetUtil. isEmpty
 * takes any CharSequence and counts whitespace as content, while isBlank does not.
 */
package com.lanmetra.util;

import java.net.URL;

/**
 * Null-safe tests and conversions of plain values.
 */
public class LangUtil
{
	public static boolean isEmpty(CharSequence s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s)
	{
		return !StringUtils.hasText(s);
	}

	public static boolean isNotBlank(String s)
	{
		return StringUtils.hasText(s);
	}

	/**
	 * Null when the text is no URL.
	 */
	public static URL toUrl(String s)
	{
		return s != null ? NetUtil.toUrl(s) : null;
	}

	public static int parseIntOrZero(String s)
	{
		try
		{
			// Any failure, null input or int overflow included, gives 0 without logging.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
