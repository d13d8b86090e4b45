/*
 * Starts the preference host once for each fragment tag. For each tag it checks that the fragment
 * in the container is the expected screen class and lists at least one row, and that one back
 * press finishes the host. Each pass builds a fresh activity through Robolectric's full setup, so
 * one tag's checks run on their own activity.
 */
package com.valnorel.android.preferences;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorel.AdvancedPreferences;
import valnorel.AudioPreferences;
import valnorel.BasePreferenceFragment;
import valnorel.CallsPreferenceFragment;
import valnorel.ContactsPreferenceFragment;
import valnorel.CustomizePreferenceFragment;
import valnorel.DiagnosticPreferenceFragment;
import valnorel.VideoPreferencesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preference host: each tag the settings list sends shows its screen, and back leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceContainerTest {

    @Test
    public void eachTagShowsItsScreenAndBackLeavesIt() {
        // These pairs map the integer extra the host reads to the fragment class it must show. The
        // numbers match what the settings list sends: 101 is audio and 108 is video.
        Object[][] tagToScreen = {
                {101, AudioPreferences.class}, {104, DiagnosticPreferenceFragment.class},
                {106, AdvancedPreferences.class},
                {107, ContactsPreferenceFragment.class}, {108, VideoPreferencesFragment.class},
                {113, CustomizePreferenceFragment.class}, {115, CallsPreferenceFragment.class}};
        for (Object[] pair : tagToScreen) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                    .putExtra("PreferenceFragmentTag", (Integer) pair[0]);
            ValnorelPreferenceActivityContainer activity =
                    Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
            // Runs posted main-thread work, so a fragment transaction committed during setup has
            // been applied before the container is queried.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.container);
            assertEquals(pair[1], shown.getClass());
            ListView rows = shown.getView().findViewById(android.R.id.list);
            // An empty adapter means the screen's preferences were not inflated. The class is
            // named in the message so the failing tag can be told apart.
            assertTrue(pair[1] + " has no rows", rows.getAdapter().getCount() > 0);

            assertFalse(activity.isFinishing());
            // One back press is expected to finish the host outright, so no screen may leave an
            // extra entry to pop first.
            activity.onBackPressed();
            assertTrue(pair[1] + " stays on back", activity.isFinishing());
        }
    }
}
