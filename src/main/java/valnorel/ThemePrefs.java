/*
 * Manages the two parallel sets of theme color preference keys: temporary keys for the picker and
 * main keys for the applied theme. It also copies the temporary set into the main one.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

public class ThemePrefs {

  private ThemePrefs() {

  }

  public static List<String> getColorPrefKeys(Context context, boolean usePicker) {
    List<String> keys = new ArrayList<String>();

    // Key order must stay in step with ThemeHelper.getPrimaryColorIds, which is matched to this
    // list by index.
    keys.add(context.getString(usePicker ? R.string.primary_color_pref_key_temp : R.string.primary_color_pref_key));
    keys.add(context.getString(usePicker ? R.string.background_color_pref_key_temp : R.string.background_color_pref_key));
    keys.add(context.getString(usePicker ? R.string.accent_color_pref_key_temp : R.string.accent_color_pref_key));
    keys.add(context.getString(usePicker ? R.string.revers_background_color_pref_key_temp : R.string.revers_background_color_pref_key));
    keys.add(context.getString(usePicker ? R.string.reverse_primary_light_color_pref_key_temp : R.string.reverse_primary_light_color_pref_key));

    return keys;
  }

  public static void copyTempColorsToMain(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Editor editor = prefs.edit();

    // Both lists have five entries in matching order, so index i maps each temporary key to its
    // main key.
    List<String> sourcePrefKeys = getColorPrefKeys(context, true);
    List<String> targetPrefKeys = getColorPrefKeys(context, false);

    for (int i = 0; i < sourcePrefKeys.size(); i++) {
      // A temporary key that was never written copies 0 into the main key.
      editor.putInt(targetPrefKeys.get(i), prefs.getInt(sourcePrefKeys.get(i), 0));
    }

    editor.commit();
  }

  public static void setNewColorPickerEntries(Context context, boolean shouldAppear) {
    // Written to the private color_prefs file, not to the default preferences used above.
    Editor editor = context.getSharedPreferences("color_prefs", Context.MODE_PRIVATE).edit();
    editor.putBoolean(context.getString(R.string.new_color_picker_entries_pref_key), shouldAppear);
    editor.commit();
  }
}
