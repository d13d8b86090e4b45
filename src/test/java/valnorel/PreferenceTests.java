package valnorel;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the settings tests share: a settings screen opened by its fragment tag, and its rows tapped
 * and typed into as a finger would.
 */
public final class PreferenceTests {

    private PreferenceTests() {
    }

    /** The intent the settings list opens the screen of the fragment tag with. */
    public static Intent settingsIntent(int tag) {
        return new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", tag);
    }

    public static ValnorelPreferenceActivityContainer open(Intent intent) {
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static ValnorelPreferenceActivityContainer open(int tag) {
        return open(settingsIntent(tag));
    }

    /** The settings fragment the screen shows. */
    public static PreferenceFragment fragmentOf(ValnorelPreferenceActivityContainer activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the preference, as a finger on the list would. */
    public static void tap(PreferenceFragment fragment, String key) {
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
    public static void type(PreferenceFragment fragment, String key, String value) {
        tap(fragment, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(value);
        dialog.findViewById(R.id.button_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
