/*
 * Reads and resets the auto-answer preferences in the app's default SharedPreferences, using keys
 * from string resources and the application context from ValnorelApp. The preference screens write
 * these values, and resetSettingsIfNeeded puts the defaults back unless the keep-settings flag is
 * on.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class AutoAnswerSettings {
    private AutoAnswerSettings() {
    }

    /**
     * The delay is stored as a string, so it is parsed here. With nothing stored, the default "5"
     * gives 5, and a stored non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public static int getAnswerAfterSeconds() {
        Context context = ValnorelApp.getContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(sharedPref.getString(context.getString(R.string.pref_key_answer_after), String.valueOf("5")));
    }

    public static boolean isAutoAnswerEnabled() {
        Context context = ValnorelApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.pref_key_auto_answer_incoming_calls), false);
    }

    public static boolean isInstantAutoAnswerEnabled() {
        Context context = ValnorelApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.pref_key_instant_auto_answer), false);
    }

    /**
     * When the keep-settings flag is unset or false, auto-answer and instant auto-answer are
     * turned off and the delay goes back to "5". The keep-settings flag itself is left unchanged.
     */
    public static void resetSettingsIfNeeded() {
        if (!shouldKeepSettingsAfterRestart()) {
            resetAutoAnswerSettings();
        }
    }

    private static boolean shouldKeepSettingsAfterRestart() {
        Context context = ValnorelApp.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.pref_key_keep_settings_after_restart), false);
    }

    private static void resetAutoAnswerSettings() {
        Context context = ValnorelApp.getContext();
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean(context.getString(R.string.pref_key_auto_answer_incoming_calls), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.pref_key_instant_auto_answer), false);
        sharedPrefEditor.putString(context.getString(R.string.pref_key_answer_after), "5");
        // apply updates the in-memory values at once and writes to disk in the background, so
        // reads right after this call already see the reset values.
        sharedPrefEditor.apply();
    }
}
