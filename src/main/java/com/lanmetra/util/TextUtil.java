/*
 * Small string helpers: formatting a millisecond duration as a clock, splitting a line near its
 * middle, and comparing or defaulting strings that may be null.
 */
package com.lanmetra.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TextUtil
{
    private static int hourMillis = 1000 * 60 * 60;

    /**
     * Time is in milliseconds and is formatted in UTC so no zone offset shifts it. From one hour
     * up the format is h:mm:ss, e.g. 3,723,000 gives 1:02:03; below an hour it is mm:ss, e.g.
     * 65,000 gives 01:05.
     */
    public static String formatTime(int time, boolean counting)
    {
        if (time < 0) return "--:--";

        StringBuilder sb = new StringBuilder();
        if (!counting)
        {
            // show minus sign
            sb.append("-");
        }

        Date date = new Date(time);
        String totalTimeFormat = (time / hourMillis > 0) ? "h:mm:ss" : "mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(totalTimeFormat);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        sb.append(df.format(date));

        return sb.toString();
    }

    public static String splitLines(String input)
    {
        String output = input.trim();

        int mid = output.length() / 2;
        int firstSpaceIndex = output.indexOf(' ', mid);
        int lastSpaceIndex = output.lastIndexOf(' ', mid);
        int index = 0;

        // Picks the space nearest the middle, and the earlier one on a tie: "ab cd ef" has mid 4
        // and spaces at 5 and 2, so it splits at 5 into "ab cd" and "ef". With no space, the
        // trimmed input is returned.
        if (firstSpaceIndex > 0 && firstSpaceIndex - mid < mid - lastSpaceIndex)
            index = firstSpaceIndex;
        else if (lastSpaceIndex > 0)
            index = lastSpaceIndex;
        else
            return output;

        String first = output.substring(0, index);
        String last = output.substring(index + 1);

        output = first + "\n" + last;

        return output;
    }

    /**
     * Two nulls count as equal.
     */
    public static boolean equalsSafe(String a, String b)
    {
        return (a == b) || (a != null && a.equals(b));
    }

    public static String emptyIfNull(String input)
    {
        return (input == null) ? "" : input;
    }
}
