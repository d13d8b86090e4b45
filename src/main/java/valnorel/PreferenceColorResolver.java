/*
 * Keeps one color map per theme ID, so colors can be looked up for any theme rather than only the
 * active one. initialize builds a map for each ThemeHelper theme ID from ThemeStore palettes, then
 * stores the custom colors from shared preferences under key 100. getColorForTheme points colorMap
 * at the chosen theme's map and follows references until it reaches a '#' value. The interface's
 * single-argument methods always throw.
 */
package valnorel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.SparseArray;

/**
 * Helper class that resolves colors for a given theme,
 * independently from the current theme of the app.
 */
public class PreferenceColorResolver implements ColorResolver {
    private static PreferenceColorResolver ourInstance = new PreferenceColorResolver();
    private SparseArray<String> colorMap;
    private SparseArray<SparseArray<String>> themeMaps;

    private PreferenceColorResolver() {
        themeMaps = new SparseArray<>();
    }

    public void initialize(Context context) {
        colorMap = ColorTables.getColorMap();
        loadDefaults(context);
    }

    public void loadPreferences(Context context) {
        final SparseArray<String> colorMapCustomColors = new SparseArray<>();

        ThemeHelper.loadThemeColors(PreferenceManager.getDefaultSharedPreferences(context), colorMapCustomColors, context, true);

        // Calling this again rebuilds the custom map and replaces the earlier one under the same
        // key.
        themeMaps.put(100, colorMapCustomColors);
    }

    /**
     * It's not supported by this resolver.
     */
    @Override
    public int getColor(int resId) {
        throw new UnsupportedOperationException();
    }

    /**
     * It's not supported by this resolver.
     */
    @Override
    public ColorStateList getColorStateList(int resId) {
        throw new UnsupportedOperationException();
    }

    public int getColorForTheme(int resId, int themeId) {
        // colorMap keeps pointing at this theme's map after the call. An unknown themeId yields
        // null, and the method then returns 0.
        colorMap = themeMaps.get(themeId);

        String resolvedColorStr = resolveColor(resId);
        if (resolvedColorStr != null) {
            return Color.parseColor(resolvedColorStr);
        } else {
            return 0;
        }
    }

    // Loads the palette of every theme, then the custom colors from the preferences
    private void loadDefaults(Context context) {
        for (Integer themeId : ThemeHelper.getThemeIds()) {
            final SparseArray<String> colorMap = new SparseArray<>();
            ThemeStore.putThemePalette(themeId, colorMap);
            themeMaps.put(themeId, colorMap);
        }

        loadPreferences(context);
    }

    private String resolveColor(int resId) {
        String colorId = null;
        if (colorMap != null) {
        // A value that does not start with '#' is parsed as another resource ID and resolved
        // recursively, until a '#' string or an unmapped ID is reached.
        colorId = colorMap.get(resId);
            if (colorId != null) {
            char c = colorId.charAt(0);
            if ('#' != c) {
                colorId = resolveColor(Integer.parseInt(colorId));
            }
        }
        }
        return colorId;
    }

    public static PreferenceColorResolver getInstance() {
        return ourInstance;
    }
}
