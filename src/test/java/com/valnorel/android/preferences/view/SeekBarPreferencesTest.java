package com.valnorel.android.preferences.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The seek-bar rows: speaker gain on the audio screen (stored where the engine reads it at
 * start) and the video bitrate.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferencesTest {

    private static PreferenceFragment open(int tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", tag);
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the row's dialog, moves the bar (unless progress is negative) and presses OK. */
    private static void slide(PreferenceFragment fragment, String key, int progress) {
        tap(fragment, key);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (progress >= 0) {
            ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(progress);
        }
        dialog.findViewById(R.id.button_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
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

    @Test
    public void speakerGainIsStoredForTheEngine() {
        PreferenceFragment fragment = open(101);
        slide(fragment, "pref_key_speaker_gain", 26);
        // The engine reads this key (with a Cyrillic "a") when it starts.
        assertEquals(6, prefs().getInt("speaker_g\u0430in", 0));
        assertTrue(fragment.findPreference("pref_key_speaker_gain").getSummary().toString().startsWith("6"));
    }

    @Test
    public void bitrateIsStoredInBitsAndOkKeepsAnUnmovedValue() {
        PreferenceFragment fragment = open(108);
        slide(fragment, "pref_key_video_bitrate", 500);
        assertEquals(500000, prefs().getInt("video_bitrate_int_value", 0));
        assertEquals("500 Kbits", fragment.findPreference("pref_key_video_bitrate").getSummary().toString());

        slide(fragment, "pref_key_video_bitrate", 10);
        assertEquals(64000, prefs().getInt("video_bitrate_int_value", 0));

        for (int kbit : new int[]{100, 1500}) {
            prefs().edit().putInt("video_bitrate_int_value", kbit * 1000).commit();
            slide(fragment, "pref_key_video_bitrate", -1);
            assertEquals(kbit * 1000, prefs().getInt("video_bitrate_int_value", 0));
        }
    }
}
