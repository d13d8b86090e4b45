/*
 * Preference fragment for the advanced settings screen built from the advanced preferences XML.
 * onCreate enables the TLS options entry only when FeatureFlags reports TLS available and formats
 * two summaries with the app name. onResume sets the analytics checkbox default from a resource
 * flag and, when that flag is off, removes the checkbox from the advanced screen. Value changes
 * need no handling here.
 */
package valnorel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.voxsun.www.R;

public class AdvancedPreferences extends BasePreferenceFragment {

  private CheckBoxPreference googleAnalyticsPref;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    googleAnalyticsPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_use_google_analytics));

    final Preference tlsOptions = findPreference(getString(R.string.pref_key_security_tls_options));
    tlsOptions.setEnabled(FeatureFlags.isTlsAvailable());

    updateSummaries();
  }

  public int getPreferencesResId() {
    return R.xml.advanced_preferences;
  }

  public void onResume() {
    super.onResume();

    // Runs on every resume; the checks skip the work when the checkbox or the advanced screen
    // cannot be found.
    if(googleAnalyticsPref != null) {
      if(getResources().getBoolean(R.bool.use_google_analytics)) {
        googleAnalyticsPref.setDefaultValue(true);
      } else {
        googleAnalyticsPref.setDefaultValue(false);
        PreferenceScreen advancedPref = (PreferenceScreen) findPreference(getString(R.string.pref_key_advanced));
        if (advancedPref != null) {
          advancedPref.removePreference(googleAnalyticsPref);
        }
      }
    }
  }

  protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
  }

  @Override
  public int getTitleResId() {
    return R.string.pref_title_advanced;
  }

  private void updateSummaries() {
    Preference startWithAndroidPref = findPreference(getString(R.string.pref_key_start_with_android));
    startWithAndroidPref.setSummary(getString(R.string.start_with_android_pref_summary, getString(R.string.app_name)));

    Preference integrateWithNativeCallLogPref = findPreference(getString(R.string.pref_key_integrate_with_native_call_log));
    integrateWithNativeCallLogPref.setSummary(
        getString(R.string.integrate_with_native_call_log_pref_summary,
            getString(R.string.app_name)));
  }
}
