/*
 * Moves the seek-bar dialogs of the audio and video screens, then checks the value stored in
 * default shared preferences and the row summary. slide opens the dialog, optionally sets the bar
 * and confirms with the first button. It then runs the main looper so the save completes before
 * the test reads it.
 */
package com.valnorel.android.preferences.view;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.PreferenceTests.*;

/**
 * The seek-bar rows: speaker gain on the audio screen (stored where the engine reads it at
 * start) and the video bitrate.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferencesTest {

    /** Opens the row's dialog, moves the bar (unless progress is negative) and presses OK. */
    private static void slide(PreferenceFragment fragment, String key, int progress) {
        tap(fragment, key);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A negative progress leaves the bar where the dialog put it. This checks that pressing OK
        // alone stores the value already shown.
        if (progress >= 0) {
            ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(progress);
        }
        dialog.findViewById(R.id.button_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void speakerGainIsStoredForTheEngine() {
        PreferenceFragment fragment = fragmentOf(open(101));
        // Bar position 26 is expected to store a gain of 6, so the stored gain is not the raw bar
        // position.
        slide(fragment, "pref_key_speaker_gain", 26);
        // The engine reads this key (with a Cyrillic "a") when it starts.
        assertEquals(6, prefs().getInt("speaker_g\u0430in", 0));
        assertTrue(fragment.findPreference("pref_key_speaker_gain").getSummary().toString().startsWith("6"));
    }

    @Test
    public void bitrateIsStoredInBitsAndOkKeepsAnUnmovedValue() {
        PreferenceFragment fragment = fragmentOf(open(108));
        slide(fragment, "pref_key_video_bitrate", 500);
        // The bar counts kilobits. Position 500 is stored as 500 × 1000 = 500000 bits and shown as
        // "500 Kbits".
        assertEquals(500000, prefs().getInt("video_bitrate_int_value", 0));
        assertEquals("500 Kbits", fragment.findPreference("pref_key_video_bitrate").getSummary().toString());

        // Position 10 would be 10000 bits, but 64000 is expected, so a position this low is stored
        // as 64000 instead.
        slide(fragment, "pref_key_video_bitrate", 10);
        assertEquals(64000, prefs().getInt("video_bitrate_int_value", 0));

        // Each value is written straight to preferences, for 100 and 1500 Kbits. Pressing OK
        // without moving the bar must leave 100000 and 1500000 in place, so the dialog starts from
        // the stored bits and converts back without loss.
        for (int kbit : new int[]{100, 1500}) {
            prefs().edit().putInt("video_bitrate_int_value", kbit * 1000).commit();
            slide(fragment, "pref_key_video_bitrate", -1);
            assertEquals(kbit * 1000, prefs().getInt("video_bitrate_int_value", 0));
        }
    }
}
