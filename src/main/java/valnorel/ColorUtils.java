/*
 * Static helpers for packed ARGB color ints: hex formatting, brightening through the HSV value
 * channel, a weighted-RGB darkness test, and brightness changes on hex strings handed to
 * ThemeHelper.
 */
package valnorel;

import android.graphics.Color;

public class ColorUtils {
    private ColorUtils(){}

    public static String lightenToHex(int color) {
        float[] primaryHsv = new float[3];
        Color.colorToHSV(color, primaryHsv);
        primaryHsv[2] += .5f;
        return toHexString(Color.HSVToColor(primaryHsv));
    }

    /**
     * Masking with 0xFFFFFF drops alpha, so 0x80FF0000 prints as #FF0000, and %06X zero-pads, so
     * 0xFF prints as #0000FF.
     */
    public static String toHexString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static boolean isDarkColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // The weights sum to 1, so white gives 1 - 1 = 0 (not dark) and black gives 1 (dark).
        double luminance = 1 - (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
        if (luminance < 0.5)
            return false;
        else
            return true;
    }

    public static String adjustBrightness(String colorHex, double fraction)
    {
        return ThemeHelper.darkenColor(Color.parseColor(colorHex),
                fraction);
    }
}
