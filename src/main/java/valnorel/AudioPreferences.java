/*
 * Audio settings screen: supplies its preferences XML and title to BasePreferenceFragment and
 * ignores value changes.
 */
package valnorel;

import android.content.SharedPreferences;

import com.voxsun.www.R;

public class AudioPreferences extends BasePreferenceFragment {

  public int getPreferencesResId() {
    return R.xml.audio_preferences;
  }

  protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
  }

  @Override
  public int getTitleResId() {
    return R.string.pref_title_audio;
  }
}
