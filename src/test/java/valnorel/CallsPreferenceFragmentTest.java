package valnorel;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call settings: auto-answer is gold-locked for an unpaid user, and the answer delay keeps to
 * 1..120 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsPreferenceFragmentTest {

    private static PreferenceFragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", 115);
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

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

    /** Types a value into an edit-text row's dialog and presses OK. */
    private static void type(PreferenceFragment fragment, String key, String value) {
        tap(fragment, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(value);
        dialog.findViewById(R.id.button_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoAnswerStaysLockedForAnUnpaidUser() {
        PreferenceFragment fragment = open();
        String autoKey = fragment.getString(R.string.pref_key_auto_answer_incoming_calls);
        CheckBoxPreference autoAnswer = (CheckBoxPreference) fragment.findPreference(autoKey);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertEquals(android.view.View.VISIBLE,
                autoAnswer.getView(null, list).findViewById(R.id.premium_lock).getVisibility());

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
        PreferenceFragment fragment = open();
        String delayKey = fragment.getString(R.string.pref_key_answer_after);
        assertTrue(fragment.findPreference(delayKey).isEnabled());

        for (String rejected : new String[]{"0", "121", ""}) {
            ShadowToast.reset();
            type(fragment, delayKey, rejected);
            assertEquals(fragment.getString(R.string.auto_accept_not_in_range), ShadowToast.getTextOfLatestToast());
            assertEquals(5, AutoAnswerSettings.getAnswerAfterSeconds());
        }
        ShadowToast.reset();
        type(fragment, delayKey, "120");
        assertNull(ShadowToast.getLatestToast());
        assertEquals(120, AutoAnswerSettings.getAnswerAfterSeconds());
        assertTrue(fragment.findPreference(delayKey).getSummary().toString().startsWith("120"));
    }
}
