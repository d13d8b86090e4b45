/*
 * Connects stored theme palettes, color preferences and views. A theme id is expanded into a
 * palette by ThemeStore and written to the temporary color keys. applyTheme later copies those
 * keys to the main ones, reloads the color resolver and broadcasts a colors-changed intent.
 * loadThemeColors reads either key set back into a palette, pairing keys and color ids by list
 * position, and derives the dark primary color from the primary one.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeHelper {
    /**
     * Scales the HSV value channel by percent and leaves hue and saturation alone; with percent
     * 0.8, a value of 0.5 becomes 0.4.
     */
    public static String darkenColor(int color, double percent) {
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);
        hsv[2] *= percent;

        return ColorUtils.toHexString(Color.HSVToColor(hsv));
    }

    /**
     * Order matters: loadThemeColors pairs these ids by index with the five keys from
     * ThemePrefs.getColorPrefKeys. Only the first five ids are read from preferences, and
     * config_primary_dark at the end is derived separately.
     */
    public static List<Integer> getPrimaryColorIds() {
        List<Integer> primaryColorIds = new ArrayList<Integer>();
        primaryColorIds.add(R.color.config_primary_light);
        primaryColorIds.add(R.color.primary_background);
        primaryColorIds.add(R.color.accent);
        primaryColorIds.add(R.color.reverse_primary_background);
        primaryColorIds.add(R.color.reverse_primary_light);
        primaryColorIds.add(R.color.config_primary_dark);

        return primaryColorIds;
    }

    /**
     * Theme ids in display order; ThemeStore.putThemePalette also has palettes for 2, 9, 11 and
     * 14, which are not listed here.
     */
    public static List<Integer> getThemeIds() {
        List<Integer> themeIds = new ArrayList<Integer>();

        themeIds.add(15);
        themeIds.add(1);
        themeIds.add(3);
        themeIds.add(4);
        themeIds.add(5);
        themeIds.add(6);
        themeIds.add(7);
        themeIds.add(8);
        themeIds.add(10);
        themeIds.add(12);
        themeIds.add(13);

        return themeIds;
    }

    /**
     * Every view in the tree is cast to ThemeSetter, so a view that does not implement it throws
     * ClassCastException. A child group gets setTheme once from this loop and once more when the
     * recursive call starts on it.
     */
    public static void setThemeRecursive(ViewGroup viewGroup, int themeId) {
        ((ThemeSetter) viewGroup).setTheme(themeId);

        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = viewGroup.getChildAt(i);
            ((ThemeSetter) childView).setTheme(themeId);

            if (childView instanceof ViewGroup) {
                setThemeRecursive((ViewGroup) childView, themeId);
            }
        }
    }

    /**
     * themeId must be one that putThemePalette fills, since each of the five lookups below must
     * return a color string to parse. Only the temporary keys are written, so nothing takes effect
     * until applyTheme copies them.
     */
    public static void applyThemeColors(Context context, int themeId) {
        SparseArray<String> themeColors = new SparseArray<String>();
        ThemeStore.putThemePalette(themeId, themeColors);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(context.getString(R.string.primary_color_pref_key_temp), Color.parseColor(themeColors.get(R.color.config_primary_light)));
        editor.putInt(context.getString(R.string.background_color_pref_key_temp), Color.parseColor(themeColors.get(R.color.primary_background)));
        editor.putInt(context.getString(R.string.accent_color_pref_key_temp), Color.parseColor(themeColors.get(R.color.accent)));
        editor.putInt(context.getString(R.string.revers_background_color_pref_key_temp),
                Color.parseColor(themeColors.get(R.color.reverse_primary_background)));
        editor.putInt(context.getString(R.string.reverse_primary_light_color_pref_key_temp),
                Color.parseColor(themeColors.get(R.color.reverse_primary_light)));
        editor.commit();
    }

    public static void setupHomeUpIndicator(ActionBar actionBar, Context context) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable upIndicatorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_action_bar_back);
        DrawableTinter.applyTint(upIndicatorDrawable, R.drawable.ic_action_bar_back);
        actionBar.setHomeAsUpIndicator(upIndicatorDrawable);
    }

    /**
     * Copies the temporary colors to the main keys, stores false for the use-theme flag and
     * reloads the resolver, in that order. The activity is recreated only when showAnimation is
     * set, but the broadcast is always sent.
     */
    public static void applyTheme(Context context, boolean showAnimation) {
        ThemePrefs.copyTempColorsToMain(context);
        ThemeStore.setUseTheme(context, false);
        ThemeColorResolver.getInstance().loadTheme(context);
        if (showAnimation && (context instanceof Activity)) {
            ((Activity) context).recreate();
        }
        context.sendBroadcast(new Intent("com.valnorel.android.util.themeframework.ColorsChanged"));
    }

    public static void putTextDisabledColor(SparseArray<String> themeColors, int themeId) {
        String colorString = themeColors.get(R.color.reverse_primary_background);
        int color = Color.parseColor(colorString);

        // If the reverse background is not dark it is lightened; otherwise its brightness is
        // scaled by 0.6.
        String disabledTextColor = !ColorUtils.isDarkColor(color) ? ColorUtils.lightenToHex(color) : ColorUtils.adjustBrightness(colorString, 0.6f);

        // these themes use a fixed gray for disabled text
        switch (themeId) {
        case 4:
        case 5:
        case 15:
        case 12:
            // All four themes listed here have #646464 as reverse background; theme 11 shares that
            // color but keeps the computed value.
            disabledTextColor = "#A6A6A6";
            break;
        }

        themeColors.put(R.color.preference_text_disabled, disabledTextColor);
    }

    public static void loadThemeColors(SharedPreferences sharedPreferences, SparseArray<String> outThemeColors, Context context,
            boolean showPickerColors) {
        ColorResolver colorResolver = ThemeColorResolver.getInstance();

        List<String> colorPrefKeys = ThemePrefs.getColorPrefKeys(context, showPickerColors);
        List<Integer> primaryColorIds = getPrimaryColorIds();

        for (int index = 0; index < colorPrefKeys.size(); index++) {
            int defaultValue = colorResolver.getColor(primaryColorIds.get(index));

            int color = sharedPreferences.getInt(colorPrefKeys.get(index), defaultValue);

            outThemeColors.put(primaryColorIds.get(index), ColorUtils.toHexString(color));
        }

        // calculate dark
        int defaultDarkValue = colorResolver.getColor(R.color.config_primary_dark);

        // The dark primary is the primary preference darkened to 80 percent value. For a stored
        // 0xFF646464, V is about 0.392 and becomes about 0.314, giving #505050. If the preference
        // is absent, the resolved config_primary_dark is used and darkened again.
        int prefsPrimaryColor1 = sharedPreferences.getInt((context.getString(showPickerColors ? R.string.primary_color_pref_key_temp
                : R.string.primary_color_pref_key)), defaultDarkValue);
        outThemeColors.put(R.color.config_primary_dark, darkenColor(prefsPrimaryColor1, 0.8f));
    }

    /**
     * On Lollipop and later the resource is cast to StateListDrawable, so the id passed as
     * tabIconColor must be a selector. Earlier versions wrap that drawable in a
     * TintedStateListDrawable tinted by tabs_icons_tint, with the empty state added last as the
     * fallback.
     */
    public static StateListDrawable createTabIconSelector(Context context, int tabIconColor) {
        StateListDrawable drawable;

        if (VersionCheck.isAtLeastLollipop()) {
            drawable = (StateListDrawable) ContextCompat.getDrawable(context, tabIconColor);
            DrawableTinter.applyTint(drawable, tabIconColor);
        } else {
            drawable = new TintedStateListDrawable(ThemeColorResolver.getInstance().getColorStateList(R.color.tabs_icons_tint));

            drawable.addState(new int[] { android.R.attr.state_pressed }, ContextCompat.getDrawable(context, tabIconColor));
            drawable.addState(new int[] { android.R.attr.state_selected }, ContextCompat.getDrawable(context, tabIconColor));

            drawable.addState(new int[] {}, ContextCompat.getDrawable(context, tabIconColor));
        }

        return drawable;

    }
}
