/*
 * Shows the video preferences from their XML resource. When video is unavailable, onCreate
 * disables the always-offer-video checkbox and the capture options category, checking availability
 * only once. Stored preference changes get no reaction of their own on this screen.
 */
package valnorel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;

import com.voxsun.www.R;

public class VideoPreferencesFragment extends BasePreferenceFragment {

    private CheckBoxPreference alwaysOfferVideoPref;
    private PreferenceCategory captureOptionsCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alwaysOfferVideoPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_always_offer_video));
        captureOptionsCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_video_capture_options));
        // Availability is read only here, so the enabled state does not change while the screen
        // stays open.
        if (!FeatureAvailability.isVideoAvailable()) {
            captureOptionsCategory.setEnabled(false);
            alwaysOfferVideoPref.setEnabled(false);
        }
    }

    @Override
    public int getPreferencesResId() {
        return R.xml.video_preferences;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String s) {

    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_video;
    }
}
