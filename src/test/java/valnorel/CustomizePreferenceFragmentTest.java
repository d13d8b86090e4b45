package valnorel;

import android.app.DialogFragment;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The look-and-feel screen: the colour picker row stays gold-locked for an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizePreferenceFragmentTest {

    @Test
    public void colourPickerRowStaysLockedForAnUnpaidUser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", 113);
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        Preference colours = fragment.findPreference(activity.getString(R.string.color_picker_button_pref_key));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        int position = 0;
        while (adapter.getItem(position) != colours) {
            position++;
        }
        View row = adapter.getView(position, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.premium_lock).getVisibility());

        list.performItemClick(row, position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("GetPremiumFeaturesDialogFragment");
        assertTrue(prompt.getDialog().isShowing());
    }
}
