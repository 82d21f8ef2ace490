/*
 * Color helpers on packed ARGB ints: building colors from 0 to 1 components, setting alpha,
 * lenient parsing, contrast tests and hex output.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.util.Log;

/**
 * This is class handles some of the color functions.
 */
public abstract class ColorUtil {

    private static String logTag = "ColorUtil";

    /**
     * Weighted brightness from 0 to 1, where white gives 1.0 and black 0.
     */
    private static float luminance(final int color)
    {
        return ((0.299f * Color.red(color))   + (0.587f * Color.green(color)) + (0.114f * Color.blue(color)))/255;
    }

    /** Calculate the color where each argument is a double between 0.0 and 1.0 */
    public static int rgbToColor(final double red, final double green, final double blue)
    {
        // Rounds, so a component of 0.5 becomes 128.
        return Color.rgb((int) Math.round(red * 255), (int) Math.round(green * 255), (int) Math.round(blue * 255));
    }

    public static int withAlpha(final int color, final float alpha)
    {
        // Truncates, so an alpha of 0.5 gives 127.
        return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int parseColorOrZero(final String colorString) {
        int result = 0;

        try
        {
            if (colorString != null)
                result = Color.parseColor(colorString);
        }
        catch (final IllegalArgumentException e)
        {
            Log.e(logTag, String.format("%s: %s", colorString, e.getMessage()));
        }

        return result;
    }

    public static boolean isContrasting(final int color1, final int color2) {
        // Both a brightness gap above 0.125 and a summed channel gap above 0.5 are needed. Black
        // against white gives 1.0 and 3.0, so it passes.
        final float delta_i = Math.abs(luminance(color1) - luminance(color2));
        final float delta_c = (Math.abs(Color.red(color1) - Color.red(color2)) + Math.abs(Color.green(color1) - Color.green(color2)) + Math.abs(Color.blue(color1) - Color.blue(color2)))/255.0f;
        return (delta_i > 0.125f) && (delta_c > 0.5f);
    }

    public static String toHexString(final double red, final double green, final double blue) {
        // Color.rgb sets alpha to 255, so (1, 0, 0) gives #FFFF0000.
        return String.format("#%08X", (rgbToColor(red, green, blue) & 0xFFFFFFFF));
    }
}
