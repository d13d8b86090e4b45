/*
 * Opens the settings screen with code 115 and checks the auto-answer entries through
 * PreferenceTests helpers. One test checks that an unpaid user gets the premium prompt in place of
 * a toggle. The other presets auto-answer in shared preferences and drives the delay field with
 * bad and good input, reading the result through AutoAnswerSettings.
 */
package valnorel;

import android.app.DialogFragment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valnorel.PreferenceTests.*;

/**
 * The call settings: auto-answer is gold-locked for an unpaid user, and the answer delay keeps to
 * 1..120 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsPreferenceFragmentTest {

    @Test
    public void autoAnswerStaysLockedForAnUnpaidUser() {
        PreferenceFragment fragment = fragmentOf(open(115));
        String autoKey = fragment.getString(R.string.pref_key_auto_answer_incoming_calls);
        CheckBoxPreference autoAnswer = (CheckBoxPreference) fragment.findPreference(autoKey);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The row view is built against the fragment's own list, so the premium lock icon is
        // checked as the screen would draw it.
        assertEquals(android.view.View.VISIBLE,
                autoAnswer.getView(null, list).findViewById(R.id.premium_lock).getVisibility());

        // Tapping the locked box must open the purchase prompt and leave the checkbox, the setting
        // and the delay entry all off.
        tap(fragment, autoKey);
        assertFalse(autoAnswer.isChecked());
        assertFalse(AutoAnswerSettings.isAutoAnswerEnabled());
        assertFalse(fragment.findPreference(fragment.getString(R.string.pref_key_answer_after)).isEnabled());
        DialogFragment prompt = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("GetPremiumFeaturesDialogFragment");
        assertTrue(prompt.getDialog().isShowing());
    }

    @Test
    public void answerDelayMustLieWithinOneToHundredTwentySeconds() {
        // Auto-answer was turned on while the user still had it.
        ValnorelApp.getInstance().getPrefs().edit().putBoolean(
                RuntimeEnvironment.getApplication().getString(R.string.pref_key_auto_answer_incoming_calls), true).commit();
        PreferenceFragment fragment = fragmentOf(open(115));
        String delayKey = fragment.getString(R.string.pref_key_answer_after);
        assertTrue(fragment.findPreference(delayKey).isEnabled());

        // The rejected inputs cover below the range (0), above it (121), empty and non-numeric.
        // Each one shows the range toast and keeps the stored delay at 5.
        for (String rejected : new String[]{"0", "121", "", "1a"}) {
            // Resetting before each try means the toast read back comes from this input alone.
            ShadowToast.reset();
            type(fragment, delayKey, rejected);
            assertEquals(fragment.getString(R.string.auto_accept_not_in_range), ShadowToast.getTextOfLatestToast());
            assertEquals(5, AutoAnswerSettings.getAnswerAfterSeconds());
        }
        ShadowToast.reset();
        // 120 is the upper bound and is accepted: no toast appears, the stored delay becomes 120,
        // and the summary starts with it.
        type(fragment, delayKey, "120");
        assertNull(ShadowToast.getLatestToast());
        assertEquals(120, AutoAnswerSettings.getAnswerAfterSeconds());
        assertTrue(fragment.findPreference(delayKey).getSummary().toString().startsWith("120"));
    }
}
