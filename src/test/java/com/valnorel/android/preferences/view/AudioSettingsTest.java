/*
 * Opens the audio screen (tag 101) and picks the first entry in the audio driver list dialog. It
 * then checks three results: the stored preference value, a NativeMediaApi log line saying the
 * driver was applied, and the row's summary.
 */
package com.valnorel.android.preferences.view;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.PreferenceTests.*;

/**
 * The audio settings screen: a driver picked from its list goes to the engine at once and is kept
 * for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {

    @Test
    public void pickedAudioDriverIsAppliedByTheEngineAndKept() {
        ValnorelPreferenceActivityContainer activity = open(101);
        PreferenceFragment screen = fragmentOf(activity);
        String key = activity.getString(R.string.pref_key_audio_driver);

        tap(screen, key);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Clears the logs captured so far, so only lines written after the pick can satisfy the
        // check below.
        ShadowLog.clear();
        // Position 0 is expected to be stored as the string "0" and shown as "Driver 0".
        choices.performItemClick(choices.getChildAt(0), 0, choices.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null));
        boolean applied = false;
        // Any one matching message under the NativeMediaApi tag is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMediaApi")) {
            applied |= item.msg.equals("audio driver 0");
        }
        assertTrue("the engine was not given driver 0", applied);
        assertEquals("Driver 0", screen.findPreference(key).getSummary().toString());
    }
}
