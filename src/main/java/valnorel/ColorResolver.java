package valnorel;

import android.content.res.ColorStateList;

/**
 * Resolves colour resource ids to colour values for the current theme.
 */
public interface ColorResolver {
    /**
     * Get a color value for the specified resource ID that has a color as the resource data
     *
     * @param resId identified value
     */
    int getColor(int resId);

    /**
     * Returns the color state list associated with the specified resource ID for the current theme.
     * @param resId identified value
     * @return The color state list associated with the resource.
     */
    ColorStateList getColorStateList(int resId);
}
