package com.valnorel.android.preferences.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio settings screen: a driver picked from its list goes to the engine at once and is kept
 * for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {

    @Test
    public void pickedAudioDriverIsAppliedByTheEngineAndKept() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", 101);
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        String key = activity.getString(R.string.pref_key_audio_driver);

        tap(screen, key);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        ShadowLog.clear();
        choices.performItemClick(choices.getChildAt(0), 0, choices.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null));
        boolean applied = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMediaApi")) {
            applied |= item.msg.equals("audio driver 0");
        }
        assertTrue("the engine was not given driver 0", applied);
        assertEquals("Driver 0", screen.findPreference(key).getSummary().toString());
    }

    /** Taps the row of the preference, as a finger on the list would. */
    private static void tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog != null && dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
