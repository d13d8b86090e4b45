/*
 * Drives the settings list built by SettingsActivity. It finds rows by their drawn label, clicks
 * them and reads the intent each click records, checks the locked Customize row and checks the
 * recreation after a theme broadcast. rowOf, upButton and drawnContrast are helpers, and upButton
 * is also used by the accounts screen test.
 */
package com.valnorel.android.preferences;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings list: its rows, each row opening its screen, the gold-locked Customize row and the
 * recreation on a colour change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Returns the adapter position whose settings_name text equals the label. Each row is inflated
     * without a recycled view, so rows outside the visible area are found too. When nothing
     * matches it throws AssertionError, and the test fails naming the missing label.
     */
    private static int rowOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.settings_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.settings_list);
        // There are ten rows in all. The seven mapped below plus Accounts and Customize make nine,
        // so one row is counted but not checked by label here.
        assertEquals(10, list.getAdapter().getCount());
        // The first row's label must reach a contrast ratio of at least 4.5 against what is drawn
        // under it, the WCAG level for normal-size text.
        assertTrue(drawnContrast(list.getChildAt(0).findViewById(R.id.settings_name)) >= 4.5);

        // Each pair is a label resource and the PreferenceFragmentTag extra its click must send.
        // The same numbers select screens in PreferenceContainerTest, except 105, which that test
        // does not map.
        int[][] rowToTag = {
                {R.string.config_label_audio, 101}, {R.string.config_label_video, 108},
                {R.string.config_label_connectivity, 105}, {R.string.config_label_calls, 115},
                {R.string.config_label_contacts, 107}, {R.string.config_label_advanced, 106},
                {R.string.config_label_diagnostic, 104}};
        for (int[] pair : rowToTag) {
            int position = rowOf(list, activity.getString(pair[0]));
            list.performItemClick(null, position, position);
            // Robolectric records each started intent instead of launching it, so
            // getNextStartedActivity takes the one this click produced.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ValnorelPreferenceActivityContainer.class.getName(), started.getComponent().getClassName());
            assertEquals(pair[1], started.getIntExtra("PreferenceFragmentTag", 0));
        }
        // Accounts opens its own activity, named here as a string, so the test does not depend on
        // that class.
        int accounts = rowOf(list, activity.getString(R.string.config_label_accounts));
        list.performItemClick(null, accounts, accounts);
        assertEquals("com.valnorel.android.ui.AccountsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The toolbar's navigation icon is its only ImageButton child, and clicking it must finish
        // the settings list.
        upButton((ViewGroup) activity.findViewById(R.id.my_toolbar)).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The toolbar's up arrow. */
    public static View upButton(ViewGroup bar) {
        // Scans direct children only and returns the first ImageButton, which Toolbar uses for the
        // navigation icon. A toolbar without one fails the test.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no up button");
    }

    /**
     * How far the view's most distinct drawn pixel stands out from the pixel at its top-left corner,
     * that is from what it is drawn on, as its window draws them.
     */
    public static double drawnContrast(View view) {
        // Draws the whole root view into an ARGB bitmap, so the view's pixels include every
        // background painted beneath it.
        View window = view.getRootView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The pixel one step in from the view's top-left corner is taken as the background, on the
        // assumption that the label's glyphs do not touch that corner.
        int background = drawn.getPixel(at[0] + 1, at[1] + 1);
        // A ratio of 1 means no difference. The loop keeps the largest ratio of any pixel inside
        // the view's bounds against that background, so a view with zero width or height returns
        // 1.
        double contrast = 1;
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
                contrast = Math.max(contrast, ColorUtils.calculateContrast(drawn.getPixel(x, y), background));
            }
        }
        return contrast;
    }

    @Test
    public void customizeRowStaysLockedForAnUnpaidUser() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.settings_list);
        int customize = rowOf(list, activity.getString(R.string.config_label_customize));
        View row = list.getAdapter().getView(customize, null, list);
        // A freshly inflated Customize row must show its lock for a user who has not paid.
        assertEquals(View.VISIBLE, row.findViewById(R.id.lock).getVisibility());

        list.performItemClick(null, customize, customize);
        // After the posted transaction runs, no activity may have started. Instead, the premium
        // prompt dialog fragment, found by its tag, must be showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("GetPremiumFeaturesDialogFragment");
        assertTrue(prompt.getDialog().isShowing());
    }

    @Test
    public void recycledRowDoesNotKeepTheLock() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.settings_list);
        ListAdapter adapter = list.getAdapter();
        int customize = rowOf(list, activity.getString(R.string.config_label_customize));
        int advanced = rowOf(list, activity.getString(R.string.config_label_advanced));
        // The list hands a scrolled-out row back to the adapter for another position.
        View row = adapter.getView(customize, null, list);
        // Reusing the Customize view for Advanced must hide the lock again. An adapter that only
        // ever sets it visible would leave it showing on the recycled row.
        row = adapter.getView(advanced, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void colourChangeRecreatesTheList() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity before = controller.get();
        // The theme broadcast is sent from the activity itself. After the looper runs, the
        // controller must hold a new activity instance with all ten rows rebuilt.
        before.sendBroadcast(new Intent("com.valnorel.android.util.themeframework.ColorsChanged"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, controller.get());
        assertEquals(10, ((ListView) controller.get().findViewById(R.id.settings_list)).getAdapter().getCount());
    }
}
