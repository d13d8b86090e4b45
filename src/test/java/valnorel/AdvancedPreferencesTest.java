/*
 * Opens the settings screen with code 106 through the shared PreferenceTests helpers. It then
 * checks that the advanced fragment disables its security entries and leaves out the analytics
 * entry.
 */
package valnorel;

import android.preference.PreferenceFragment;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valnorel.PreferenceTests.*;

/**
 * The advanced settings: TLS and ZRTP options stay gold-locked for an unpaid user, and the
 * analytics box is gone in a build without analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedPreferencesTest {

    @Test
    public void secureOptionsAreLockedAndAnalyticsIsHidden() {
        ValnorelPreferenceActivityContainer activity = open(106);
        PreferenceFragment fragment = fragmentOf(activity);

        assertFalse(fragment.findPreference(activity.getString(R.string.pref_key_security_tls_options)).isEnabled());
        assertFalse(fragment.findPreference("pref_key_clear_certificate_cache").isEnabled());
        assertFalse(fragment.findPreference("pref_key_clear_zrtp_cache").isEnabled());
        // The tap goes to a disabled entry, so no confirmation dialog may open, which the next
        // line checks.
        tap(fragment, "pref_key_clear_zrtp_cache");
        assertNull(activity.getFragmentManager().findFragmentByTag("BaseDialogFragment"));

        // The analytics entry is removed from the fragment, not just disabled, so the lookup by
        // its key gives null.
        assertNull(fragment.findPreference(activity.getString(R.string.pref_key_use_google_analytics)));
        assertTrue(fragment.findPreference(activity.getString(R.string.pref_key_start_with_android))
                .getSummary().toString().contains(activity.getString(R.string.app_name)));
    }
}
