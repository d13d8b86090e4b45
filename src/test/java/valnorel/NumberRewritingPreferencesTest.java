/*
 * Exercises the per-account number rewriting screen inside the preference container activity. It
 * is opened with fragment tag 103 and account id -1, optionally carrying an earlier
 * NumberRewritingParcel, and open waits until the progress dialog shown while the country labels
 * are built is gone. The tests change rows with PreferenceTests' tap and type helpers and then
 * press back. With a complete rule, leaving hands the rule back in the result intent; with
 * rewriting on and no country chosen, a confirm dialog appears instead. One test dials through the
 * action broadcast receiver to check the number a new account places, and another checks every
 * country label for a calling code.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.context.database.model.NumberRewritingParcel;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.PreferenceTests.*;

/**
 * Number rewriting of one account, opened for a result as the account form opens it, and the dial
 * rules a new account starts with.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberRewritingPreferencesTest {

    /**
     * Account id -1 with fragment tag 103 selects this screen for an account not yet saved; a
     * parcel, when given, prefills the rule.
     */
    private static ValnorelPreferenceActivityContainer open(NumberRewritingParcel parcel) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("account_id", -1).putExtra("PreferenceFragmentTag", 103);
        if (parcel != null) {
            intent.putExtra("number_parcel", parcel);
        }
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        // The country labels are built in the background behind a spinner.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            // The sleep gives the background work time, and idle delivers its result so the dialog
            // can close; the loop gives up after 50 turns, about 5 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A spinner still up after the wait fails here, not later on a missing list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * The fragment is looked up by this tag, not by the container id that
     * PreferenceTests.fragmentOf uses.
     */
    private static PreferenceFragment screen(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("AccountNumberRewritingPreferencesFragment");
    }

    @Test
    public void rewritingRuleIsHandedBackOnLeaving() throws Exception {
        ValnorelPreferenceActivityContainer activity = open(null);
        PreferenceFragment fragment = screen(activity);
        String countryKey = activity.getString(R.string.pref_key_number_rewriting_countries_list);
        // The country list stays disabled until rewriting is switched on.
        assertFalse(fragment.findPreference(countryKey).isEnabled());

        tap(fragment, activity.getString(R.string.pref_key_enable_number_rewriting));
        assertTrue(fragment.findPreference(countryKey).isEnabled());
        tap(fragment, countryKey);
        // Clicking position 3 picks the fourth country, whose value is index 3 of
        // countries_array_values, as checked below.
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        countries.performItemClick(null, 3, 3);
        // Lets the selection's handler run before the prefix is typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(fragment, activity.getString(R.string.pref_key_number_rewriting_prefix), "00");

        // A complete rule lets back finish the screen at once with RESULT_OK rather than asking
        // first.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        NumberRewritingParcel result = shadowOf(activity).getResultIntent().getParcelableExtra("number_parcel");
        NumberPrefix rule = result.getNumberPrefix();
        assertTrue(rule.isVerified());
        assertEquals(activity.getResources().getStringArray(R.array.countries_array_values)[3], rule.getNumberRewritingCountry());
        assertEquals("00", rule.getNumberRewritingPrefix());
    }

    @Test
    public void newAccountDialsTheNumberAsTyped() throws Exception {
        // Starts the engine with a registered account; the finally block stops it even when an
        // assertion fails.
        RegisteredUser user = CallTests.startEngineWithAccount("erin");
        try {
            String number = "020 7123-4567";
            // Calls the receiver directly with the dialer's call intent, tied to the account
            // through its user id.
            new ActionBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), ActionBroadcastReceiver
                    .createCallIntent(RuntimeEnvironment.getApplication(), number, null, null)
                    .putExtra("EXTRA_USER_ID", user.getUserId()));
            CallTests.waitUntil(() -> !CallManager.getInstance().getAllCalls().isEmpty());
            // The call carries the number exactly as typed, spaces and dash included.
            assertEquals(number, CallManager.getInstance().getAllCalls().iterator().next().getNumber());
            // Hangs up before the engine is stopped in the finally block.
            CallTests.hangUpAllCalls();
        } finally {
            CallTests.stopEngine();
        }
    }

    @Test
    public void countryLabelsCarryTheCallingCode() throws Exception {
        ValnorelPreferenceActivityContainer activity = open(null);
        ListPreference countries = (ListPreference) screen(activity).findPreference(
                activity.getString(R.string.pref_key_number_rewriting_countries_list));
        // The loop starts at index 1, skipping the first entry. Each other label must begin with
        // the country name followed by " (", and a label starting with a calling code of 0 fails.
        String[] names = activity.getResources().getStringArray(R.array.countries_array);
        for (int i = 1; i < names.length; i++) {
            String label = countries.getEntries()[i].toString();
            assertTrue(label, label.startsWith(names[i] + " ("));
            assertFalse(label, label.startsWith(names[i] + " (0 "));
        }
    }

    @Test
    public void passedRuleIsShownAndRewritingWithoutCountryAsksToDiscard() throws Exception {
        // An earlier rule with "-" as characters to strip, "+" as prefix and the default country
        // value, which this screen treats as no country chosen.
        NumberRewritingParcel earlier = new NumberRewritingParcel();
        earlier.setHidden(true);
        earlier.setUserName("-");
        earlier.setVerified(true);
        earlier.setNumberRewritingCountry(RuntimeEnvironment.getApplication().getString(R.string.number_rewriting_country_default));
        earlier.setNumberRewritingPrefix("+");
        ValnorelPreferenceActivityContainer activity = open(earlier);
        PreferenceFragment fragment = screen(activity);
        // The parcel's values prefill the checkbox and both text rows.
        assertTrue(((CheckBoxPreference) fragment.findPreference(activity.getString(R.string.pref_key_enable_number_rewriting))).isChecked());
        assertEquals("-", ((EditTextPreference) fragment.findPreference(activity.getString(R.string.pref_key_characters_to_strip))).getText());
        assertEquals("+", ((EditTextPreference) fragment.findPreference(activity.getString(R.string.pref_key_number_rewriting_prefix))).getText());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back does not finish the screen here; a ConfirmDialogFragment is shown instead and is
        // checked for being on screen.
        assertFalse(activity.isFinishing());
        DialogFragment discard = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ConfirmDialogFragment");
        Dialog shown = discard.getDialog();
        assertTrue(shown.isShowing());
    }
}
