package valnorel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.HashMap;

/**
 * Helper class to manage colors. It supports theming and reloading the theme colors.
 */
public class ThemeColorResolver implements ColorResolver {

    private static ThemeColorResolver ourInstance = new ThemeColorResolver();
    private SparseArray<String> colorMap;
    //This map holds the values for secondary properties
    private HashMap<Integer, Integer> secondaryMap;
    //This map holds the values for text sizes
    private HashMap<Integer, Integer> textSizes;
    //to get a dynamic ColorStateList
    private SparseArray<ColorStateList> colorStateLists;
    //maps a color id to the id whose state list is used
    private SparseIntArray colorAliases;

    private ThemeColorResolver() {
    }

    /**
     * The order matters here: colours load first, then the state lists and aliases, then the
     * theme's resource overrides.
     */
    public void initialize(Context context) {
        loadTheme(context);
        colorStateLists = ColorTables.getColorStateLists();
        colorAliases = ColorTables.getColorAliases();
        applyResourceOverrides(context);
    }

    @Override
    public int getColor(int resId) {
        // Unmapped ids return 0. Callers treat 0 as "no colour", so a mapped fully transparent
        // black looks unmapped too.
        int colorValueInt;
        String colorId = resolveColor(resId);

        if (colorId != null) {
            colorValueInt = Color.parseColor(colorId);
        } else {
            colorValueInt = 0;
        }
        return colorValueInt;
    }

    @Override
    public ColorStateList getColorStateList(int resId) {
        // 0 means no alias, which is SparseIntArray's default for a missing key.
        int alias = colorAliases.get(resId);
        if (alias != 0)
            resId = alias;
        // Returns null when the id has no state list.
        return colorStateLists.get(resId);
    }

    /**
     * Returns 0 when the id is unmapped or no values were loaded.
     */
    public int getSecondaryValue(int secondaryResId) {
        int secondaryValue;
        if (secondaryMap == null) {
            secondaryValue = 0;
        } else {
            Integer secondaryValueInt = secondaryMap.get(secondaryResId);
            if (secondaryValueInt != null) {
                secondaryValue = secondaryValueInt;
            } else {
                secondaryValue = 0;
            }
        }

        return secondaryValue;
    }

    public int getTextSize(int textSizeId) {
        int textSize;
        if (textSizes == null) {
            textSize = 0;
        } else {
            Integer textSizesInt = textSizes.get(textSizeId);
            if (textSizesInt != null) {
                textSize = textSizesInt;
            } else {
                textSize = 0;
            }
        }
        return textSize;
    }

    public void loadTheme(Context context) {
        // A null context leaves the current colours as they are.
        if (context != null) {
            // The map comes from ColorTables and is filled either from the selected theme's
            // palette or from the user's preference colours.
            colorMap = ColorTables.getColorMap();

            final int themeId = ThemeStore.getCurrentThemeId(context);
            if (ThemeStore.isUseTheme(context)) {
                ThemeStore.putThemePalette(themeId, colorMap);
            } else {
                ThemeHelper.loadThemeColors(PreferenceManager.getDefaultSharedPreferences(context), colorMap, context, false);
            }

            ThemePrefs.setNewColorPickerEntries(context, false);
            ThemeHelper.putTextDisabledColor(colorMap, themeId);

            // State lists reset to the defaults on every reload.
            colorStateLists = ColorTables.getColorStateLists();//refresh color states with defaults
        }
    }

    private void applyResourceOverrides(Context context) {
        final int themeId = ThemeStore.getCurrentThemeId(context);
        if (ThemeStore.isUseTheme(context)) {
            ThemeHelper.applyThemeColors(context, themeId);
        }
    }

    /**
     * One color value may refer to another like:
     * textColorPrimary -> dark_color -> actual_color
     * The references are followed until a value starting with '#' is found.
     * @param resId identified value
     * @return Actual color string, or null if it isn't mapped
     */
    private String resolveColor(int resId) {
        String colorId = null;
        if (colorMap != null) {
            colorId = colorMap.get(resId);
            if (colorId != null) {
            // The value must be non-empty. A reference chain must end in a '#' value, because a
            // cycle recurses without end.
            char c = colorId.charAt(0);
            if ('#' != c) {
                colorId = resolveColor(Integer.parseInt(colorId));
            }
        }
        }
        return colorId;
    }

    public static ThemeColorResolver getInstance() {
        return ourInstance;
    }
}
