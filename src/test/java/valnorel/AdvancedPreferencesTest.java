package valnorel;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The advanced settings: TLS and ZRTP options stay gold-locked for an unpaid user, and the
 * analytics box is gone in a build without analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedPreferencesTest {

    /** Taps the row of the preference, as a finger on the list would. */
    private static void tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                View row = adapter.getView(i, null, list);
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, i, adapter.getItemId(i));
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void secureOptionsAreLockedAndAnalyticsIsHidden() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", 106);
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        assertFalse(fragment.findPreference(activity.getString(R.string.pref_key_security_tls_options)).isEnabled());
        assertFalse(fragment.findPreference("pref_key_clear_certificate_cache").isEnabled());
        assertFalse(fragment.findPreference("pref_key_clear_zrtp_cache").isEnabled());
        tap(fragment, "pref_key_clear_zrtp_cache");
        assertNull(activity.getFragmentManager().findFragmentByTag("BaseDialogFragment"));

        assertNull(fragment.findPreference(activity.getString(R.string.pref_key_use_google_analytics)));
        assertTrue(fragment.findPreference(activity.getString(R.string.pref_key_start_with_android))
                .getSummary().toString().contains(activity.getString(R.string.app_name)));
    }
}
