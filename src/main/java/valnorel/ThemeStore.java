/*
 * Keeps theme selection flags in the private color_prefs preferences file and holds the built-in
 * color palettes. Each getter and setter touches one key, and each setter commits synchronously.
 * putThemePalette fills a caller-supplied SparseArray, keyed by color resource id, with hex color
 * strings for one theme id. ThemeHelper uses these palettes to seed the temporary color
 * preferences and to pick disabled text colors.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.SparseArray;

import com.voxsun.www.R;

public class ThemeStore {

  private ThemeStore() {

  }

  public static void setUseTheme(Context context, boolean useTheme) {
    // commit writes synchronously, so a read right after this call sees the new value.
    Editor editor = context.getSharedPreferences("color_prefs", Context.MODE_PRIVATE).edit();
    editor.putBoolean(context.getString(R.string.use_theme_pref_key), useTheme);
    editor.commit();
  }

  public static boolean isUseTheme(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("color_prefs", Context.MODE_PRIVATE);
    // An unset flag reads as true, so the theme is used until a false value is stored, as
    // ThemeHelper.applyTheme does.
    return sharedPreferences.getBoolean(context.getString(R.string.use_theme_pref_key), true);
  }

  public static int getCurrentThemeId(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("color_prefs", Context.MODE_PRIVATE);
    // Falls back to the default_theme_id integer resource when no theme id has been stored.
    return sharedPreferences.getInt(context.getString(R.string.current_theme_id), context.getResources().getInteger(R.integer.default_theme_id));
  }

  public static void setCurrentThemeId(Context context, int currentThemeId) {
    Editor editor = context.getSharedPreferences("color_prefs", Context.MODE_PRIVATE).edit();
    editor.putInt(context.getString(R.string.current_theme_id), currentThemeId);
    editor.commit();
  }

  /**
   * Each known id writes the same six keys. config_primary_dark is the primary light color with
   * brightness scaled by 0.8 through ColorUtils, and reverse_primary_light is white in every case.
   * An id with no case, such as 0 or 16, writes nothing and leaves the map as it was. For known
   * ids, existing entries under the written keys are overwritten.
   */
  public static void putThemePalette(int themeId, SparseArray<String> outThemeColors) {
    switch (themeId) {
    case 1:

      // dark gray
      outThemeColors.put(R.color.config_primary_light, "#646464");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#646464", 0.8f));
      // The #F57921 accent is shared by themes 1 and 2.
      outThemeColors.put(R.color.accent, "#F57921");
      outThemeColors.put(R.color.primary_background, "#404040");
      // Themes with a dark background use white for both reverse colors.
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;
    // Swaps the primary light and background colors of theme 1 and keeps its accent and white
    // reverse colors.
    case 2:

      // very dark gray
      outThemeColors.put(R.color.config_primary_light, "#404040");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#404040", 0.8f));
      outThemeColors.put(R.color.accent, "#F57921");
      outThemeColors.put(R.color.primary_background, "#646464");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");
      break;

    case 3:

      // olive
      outThemeColors.put(R.color.config_primary_light, "#9EB66A");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#9EB66A", 0.8f));
      outThemeColors.put(R.color.accent, "#1AA9D3");
      outThemeColors.put(R.color.primary_background, "#4C4F44");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 4:

      // mint green
      outThemeColors.put(R.color.config_primary_light, "#3DC096");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#3DC096", 0.8f));
      outThemeColors.put(R.color.accent, "#B366CC");
      // Themes with a light background, here 4, 5, 11, 12 and 15, pair it with #646464 as reverse
      // background instead of white.
      outThemeColors.put(R.color.primary_background, "#E6E6E6");
      outThemeColors.put(R.color.reverse_primary_background, "#646464");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 5:

      // light yellow
      outThemeColors.put(R.color.config_primary_light, "#FFD167");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#FFD167", 0.8f));
      outThemeColors.put(R.color.accent, "#F04770");
      outThemeColors.put(R.color.primary_background, "#EAEAEA");
      outThemeColors.put(R.color.reverse_primary_background, "#646464");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 6:

      // Shares its #4C5C69 background with theme 8.
      outThemeColors.put(R.color.config_primary_light, "#AAA57D");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#AAA57D", 0.8f));
      outThemeColors.put(R.color.accent, "#F9C349");
      outThemeColors.put(R.color.primary_background, "#4C5C69");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");
      break;
    case 7:

      // middle sea green
      outThemeColors.put(R.color.config_primary_light, "#00BD9D");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#00BD9D", 0.8f));
      // The accent #FFD167 equals the primary light color of theme 5.
      outThemeColors.put(R.color.accent, "#FFD167");
      outThemeColors.put(R.color.primary_background, "#114B5F");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 8:

      // dark blue
      outThemeColors.put(R.color.config_primary_light, "#1985A1");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#1985A1", 0.8f));
      outThemeColors.put(R.color.accent, "#D3CCA2");
      outThemeColors.put(R.color.primary_background, "#4C5C69");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;
    case 9:

      // Same primary light as theme 2, with a different accent and background.
      outThemeColors.put(R.color.config_primary_light, "#404040");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#404040", 0.8f));
      outThemeColors.put(R.color.accent, "#C20114");
      outThemeColors.put(R.color.primary_background, "#6D7275");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");
      break;

    case 10:

      // byzantine purple
      outThemeColors.put(R.color.config_primary_light, "#494369");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#494369", 0.8f));
      outThemeColors.put(R.color.accent, "#E6D353");
      outThemeColors.put(R.color.primary_background, "#252331");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 11:

      outThemeColors.put(R.color.config_primary_light, "#677BAD");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#677BAD", 0.8f));
      outThemeColors.put(R.color.accent, "#FFCB51");
      outThemeColors.put(R.color.primary_background, "#EAEAEA");
      outThemeColors.put(R.color.reverse_primary_background, "#646464");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;
    case 12:

      // soft brown
      outThemeColors.put(R.color.config_primary_light, "#A6987D");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#A6987D", 0.8f));
      outThemeColors.put(R.color.accent, "#B43A39");
      outThemeColors.put(R.color.primary_background, "#DDD2BE");
      outThemeColors.put(R.color.reverse_primary_background, "#646464");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 13:

      // black and orange
      outThemeColors.put(R.color.config_primary_light, "#141414");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#141414", 0.8f));
      // This accent is the same orange that theme 15 uses for both primary light and accent.
      outThemeColors.put(R.color.accent, "#f47920");
      outThemeColors.put(R.color.primary_background, "#404040");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 14:

      // black and yellow
      outThemeColors.put(R.color.config_primary_light, "#333333");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#333333", 0.8f));
      // Theme 14 keeps the #404040 background of themes 1 and 13 and changes the primary and
      // accent.
      outThemeColors.put(R.color.accent, "#FFCC33");
      outThemeColors.put(R.color.primary_background, "#404040");
      outThemeColors.put(R.color.reverse_primary_background, "#FFFFFF");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");

      break;

    case 15:

      // orange & white
      outThemeColors.put(R.color.config_primary_light, "#f47920");
      outThemeColors.put(R.color.config_primary_dark, ColorUtils.adjustBrightness("#f47920", 0.8f));
      // Primary light and accent share one value in this theme.
      outThemeColors.put(R.color.accent, "#f47920");
      outThemeColors.put(R.color.primary_background, "#ffffff");
      outThemeColors.put(R.color.reverse_primary_background, "#646464");
      outThemeColors.put(R.color.reverse_primary_light, "#FFFFFF");
      // Only this theme sets the tab underline and the two button colors; for other ids these keys
      // are left untouched in the map.
      outThemeColors.put(R.color.tab_selected_underline_color, "#FFFFFF");
      outThemeColors.put(R.color.login_button_color, "#A4C739");
      outThemeColors.put(R.color.get_configuration_button_color, "#A4C739");

      break;
    }
  }
}
