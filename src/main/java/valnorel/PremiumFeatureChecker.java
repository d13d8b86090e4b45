/*
 * Decides whether a preference is premium-locked from its layout resource: four layouts are each
 * tied to a FeatureFlags check, and the preference is locked when that check reports the feature
 * as unavailable.
 */
package valnorel;

import android.preference.Preference;

import com.voxsun.www.R;

public class PremiumFeatureChecker {

    // A preference is recognised as a premium feature by its layout resource.
    public static boolean isPremiumLocked(Preference preference) {
        boolean featureAvailable = false;
        // Any other layout falls to the default and is never locked; for example, the zrtp layout
        // with isZrtpAvailable false returns true, meaning locked.
        switch (preference.getLayoutResource()) {
            case R.layout.auto_answer_preference_title_layout:
                featureAvailable = FeatureFlags.isAutoAnswerAvailable();
                break;
            case R.layout.enable_presence_preference_title_layout:
                featureAvailable = FeatureFlags.isPresenceAvailable();
                break;
            case R.layout.enable_zrtp_preference_title_layout:
                featureAvailable = FeatureFlags.isZrtpAvailable();
                break;
            case R.layout.change_colors_preference_layout:
                featureAvailable = FeatureFlags.isChangeColorsAvailable();
                break;
            default:
                featureAvailable = true;
                break;
        }
        return !featureAvailable;
    }

}
