/*
 * Exercises the connectivity settings screen under Robolectric through the PreferenceTests
 * helpers: each test taps or types into preferences by key and checks the value stored in
 * ValnorelApp's preferences. Work that happens after a tap or a back press is observed by idling
 * the main looper in bounded sleep loops.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.PreferenceTests.*;

/**
 * The connectivity screen: random-port boxes, the port rules, the network switches reaching the
 * network monitor, and the engine restart on leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityPreferenceFragmentTest {

    @Test
    public void manualPortIsKeptAndLeavingRestartsTheEngine() throws Exception {
        ValnorelPreferenceActivityContainer activity = open(105);
        PreferenceFragment fragment = fragmentOf(activity);
        String sipKey = activity.getString(R.string.pref_key_sip_port);
        // The port box stays disabled until the random-port switch is tapped.
        assertFalse(fragment.findPreference(sipKey).isEnabled());

        tap(fragment, activity.getString(R.string.pref_key_random_port_sip));
        assertTrue(fragment.findPreference(sipKey).isEnabled());
        type(fragment, sipKey, "6060");
        assertEquals("6060", ValnorelApp.getInstance().getPrefs().getString(sipKey, null));

        // Polls up to 50 × 100 ms, idling the main looper each round, until leaving has started a
        // service; if none starts, restart stays null and the check below throws.
        activity.onBackPressed();
        Intent restart = null;
        for (int i = 0; i < 50 && restart == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(PollEventsService.class.getName(), restart.getComponent().getClassName());
        // The screen may finish only after the restarted service has run, so it is still open
        // here.
        assertFalse(activity.isFinishing());
        Robolectric.buildService(PollEventsService.class, restart).create().startCommand(0, 1);
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void portOutsideItsRangeFallsBackToTheDefault() {
        ValnorelPreferenceActivityContainer activity = open(105);
        PreferenceFragment fragment = fragmentOf(activity);
        // Rows: random-port key name, port key name, typed text, expected stored value. 70000 and
        // 0 are out of range and an empty entry is missing, so all three fall back to defaults;
        // 65535 is kept, so the upper bound is inclusive.
        String[][] cases = {
                {"pref_key_random_port_sip", "pref_key_sip_port", "70000", "5060"},
                {"pref_key_random_port_iax", "pref_key_iax_port", "0", "4569"},
                {"pref_key_random_port_rtp", "pref_key_rtp_port", "", "8000"},
                {"pref_key_random_port_tls", "pref_key_tls_port", "65535", "65535"}};
        for (String[] c : cases) {
            // Keys are held as resource names and resolved to their strings through getIdentifier
            // in the app's package.
            String random = activity.getString(activity.getResources().getIdentifier(c[0], "string", activity.getPackageName()));
            String port = activity.getString(activity.getResources().getIdentifier(c[1], "string", activity.getPackageName()));
            tap(fragment, random);
            ShadowToast.reset();
            type(fragment, port, c[2]);
            assertEquals(c[1], c[3], ValnorelApp.getInstance().getPrefs().getString(port, null));
            assertEquals(c[1], c[3], ((EditTextPreference) fragment.findPreference(port)).getText());
            // A toast shows exactly when the entry was rejected, that is when typed and stored
            // text differ; after the reset above it can only come from this case.
            assertEquals(c[1], !c[2].equals(c[3]), ShadowToast.getLatestToast() != null);
        }
    }

    @Test
    public void networkSwitchReachesTheNetworkMonitor() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported connected before the screen opens, so the monitor starts out allowing
        // the network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ValnorelPreferenceActivityContainer activity = open(105);
        NetworkMonitor monitor = ValnorelApp.getInstance().callManager;
        assertTrue(monitor.isNetworkAllowed());

        tap(fragmentOf(activity), activity.getString(R.string.pref_key_run_on_wifi));
        // The default true makes this fail unless the tap actually stored false.
        assertFalse(ValnorelApp.getInstance().getPrefs().getBoolean(activity.getString(R.string.pref_key_run_on_wifi), true));
        assertFalse(monitor.isNetworkAllowed());
    }
}
