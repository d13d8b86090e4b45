/*
 * Tests the SIP account form through the shared PreferenceTests helpers, where open(111) opens it,
 * and tap, type and fragmentOf act on its rows as a user would. The local choose picks a list
 * row's entry by clicking its index in the row's dialog. The tests cover saving on back press, and
 * the STUN fields following the STUN mode and rejecting out-of-range periods. They also cover the
 * premium prompt for ZRTP and presence, and the discard dialog when no host is given.
 */
package valnorel;

import android.app.DialogFragment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.valnorel.android.preferences.SettingsActivityTest.drawnContrast;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.PreferenceTests.*;

/**
 * The SIP account form, opened as the accounts screen opens it to add an account: saving it, the
 * STUN fields, and the secure and presence options an unpaid user cannot turn on.
 */
@RunWith(RobolectricTestRunner.class)
public class SipPreferencesFragmentTest {

    private static PreferenceFragment screen(ValnorelPreferenceActivityContainer activity) {
        return fragmentOf(activity);
    }

    /** Picks the entry with this value in a list row's dialog. */
    private static void choose(PreferenceFragment fragment, String key, String value) {
        // Looks up the value's index first and fails with a readable message if the list lacks it,
        // before the dialog is opened.
        ListPreference list = (ListPreference) fragment.findPreference(key);
        int index = list.findIndexOfValue(value);
        assertTrue(key + " offers no " + value, index >= 0);
        tap(fragment, key);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String key(int id) {
        // Preference keys are string resources, so the key text is read from the app.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void newAccountIsSavedOnLeaving() {
        // Counting first keeps the test independent of accounts that earlier tests left.
        int before = AccountDatabase.getInstance().countAccounts();
        ValnorelPreferenceActivityContainer activity = open(111);
        PreferenceFragment fragment = screen(activity);
        // The first category's title and the host dialog's title read against what they stand on.
        tap(fragment, key(R.string.pref_key_host));
        // The smaller of the two contrast ratios must reach 4.5, so both titles pass.
        assertTrue(Math.min(drawnContrast(fragment.getView().findViewById(android.R.id.title)),
                drawnContrast(ShadowDialog.getLatestDialog().findViewById(R.id.title))) >= 4.5);
        // The dialog was opened only for the contrast check and is closed before typing.
        ShadowDialog.getLatestDialog().dismiss();
        type(fragment, key(R.string.pref_key_host), "sip.example");
        type(fragment, key(R.string.pref_key_username), "alice");
        type(fragment, key(R.string.pref_key_password), "secret");
        choose(fragment, key(R.string.pref_key_transport_type), TransportType.E_TRANSPORT_TCP.toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(before + 1, AccountDatabase.getInstance().countAccounts());
        // The new account sits at index before, right after those counted at the start.
        AccountConfig saved = AccountDatabase.getInstance().getAccountList().get(before);
        assertEquals("sip.example", saved.getHost());
        assertEquals("alice", saved.getUsername());
        assertEquals("secret", saved.getPassword());
        assertEquals(TransportType.E_TRANSPORT_TCP.toString(), saved.getTransportType());
        assertEquals(Protocol.PROTO_SIP, saved.getType());
    }

    @Test
    public void customStunFieldsFollowTheModeAndKeepTheirRange() {
        PreferenceFragment fragment = screen(open(111));
        String server = key(R.string.pref_key_stun_server);
        String refresh = key(R.string.pref_key_stun_refresh_period);
        // With the default STUN mode the server field is disabled.
        assertFalse(fragment.findPreference(server).isEnabled());

        choose(fragment, key(R.string.pref_key_use_stun), StunMode.USE_CUSTOM.toString());
        assertTrue(fragment.findPreference(server).isEnabled());
        type(fragment, server, "stun.sip.example");
        // Each value must be refused with the same toast: 19 and 3601 lie below and above the
        // accepted range, the empty string holds no number, and the last is larger than an int can
        // hold.
        for (String rejected : new String[]{"19", "3601", "", "99999999999"}) {
            // Resetting makes each round check its own toast, not one left by the round before.
            ShadowToast.reset();
            type(fragment, refresh, rejected);
            assertEquals(key(R.string.stun_refresh_period_value), ShadowToast.getTextOfLatestToast());
        }
        type(fragment, refresh, "600");
        assertEquals("600", ((EditTextPreference) fragment.findPreference(refresh)).getText());

        // Turning STUN off disables and empties the server field, while turning it back on
        // restores both earlier values, so they are kept aside rather than lost.
        choose(fragment, key(R.string.pref_key_use_stun), StunMode.NO.toString());
        assertFalse(fragment.findPreference(server).isEnabled());
        assertEquals("", ((EditTextPreference) fragment.findPreference(server)).getText());
        choose(fragment, key(R.string.pref_key_use_stun), StunMode.USE_CUSTOM.toString());
        assertEquals("stun.sip.example", ((EditTextPreference) fragment.findPreference(server)).getText());
        assertEquals("600", ((EditTextPreference) fragment.findPreference(refresh)).getText());
    }

    @Test
    public void secureAndPresenceOptionsStayLockedForAnUnpaidUser() {
        ValnorelPreferenceActivityContainer activity = open(111);
        PreferenceFragment fragment = screen(activity);
        // TLS is not even offered as a transport, and SRTP is disabled.
        List<CharSequence> transports = Arrays.asList(
                ((ListPreference) fragment.findPreference(key(R.string.pref_key_transport_type))).getEntryValues());
        assertFalse(transports.contains(TransportType.E_TRANSPORT_TLS.toString()));
        assertFalse(fragment.findPreference(key(R.string.pref_key_srtp_enable)).isEnabled());

        for (int id : new int[]{R.string.pref_key_zrtp_enable, R.string.pref_key_enable_presence}) {
            // Tapping ZRTP or presence leaves the box unchecked and shows the premium prompt,
            // which is closed before the next round.
            tap(fragment, key(id));
            assertFalse(((CheckBoxPreference) fragment.findPreference(key(id))).isChecked());
            DialogFragment prompt = (DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag("GetPremiumFeaturesDialogFragment");
            assertTrue(prompt.getDialog().isShowing());
            prompt.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void leavingWithoutHostOffersToDiscardAndSavesNothing() {
        int before = AccountDatabase.getInstance().countAccounts();
        ValnorelPreferenceActivityContainer activity = open(111);
        // Only a username is entered, no host.
        type(screen(activity), key(R.string.pref_key_username), "alice");

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a host, back does not finish the screen but shows the discard dialog.
        assertFalse(activity.isFinishing());
        DialogFragment discard = (DialogFragment) activity.getFragmentManager().findFragmentByTag("DiscardChangesDialog");
        assertTrue(discard.getDialog().isShowing());
        // Clicking button1 discards: the screen finishes and no account is added.
        discard.getDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(before, AccountDatabase.getInstance().countAccounts());
    }
}
