/*
 * Tests the call recordings screen by writing small files into the recordings directory and
 * opening the screen through the same menu action a user would take. It then checks the record-all
 * checkbox, which rows are listed, the mail chooser for sending a recording, and deletion after a
 * long press with confirmation. The files are written before the screen is opened, so they already
 * exist when the activity is set up.
 */
package com.valnorel.android.preferences;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import valnorel.CallRecorder;
import valnorel.UiUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call recordings screen: the record-all switch the recorder reads, the list of recorded
 * calls, sending one and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingPreferenceTest {

    private static File record(String name) throws IOException {
        // A device with its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The recordings directory may not exist yet; mkdirs creates it, and its result is
        // ignored. A file with the same name is overwritten with the same three bytes.
        File file = new File(ValnorelApp.getCallRecordingsDir(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file;
    }

    private static CallRecordingPreference openFromMenu() {
        // A bare Activity hosts the menu action. Action 1 is expected to start
        // CallRecordingPreference, which the class-name assertion checks.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.handleMenuAction(host, 1);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CallRecordingPreference.class.getName(), started.getComponent().getClassName());
        // The screen is built from the intent that was actually started, so any extras it carries
        // reach it. Idling runs work it posted during setup.
        CallRecordingPreference activity = Robolectric.buildActivity(CallRecordingPreference.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordAllSwitchAndRecordedCallsAreShown() throws Exception {
        record("Call_20240101_1200.wav");
        // Only one row appears for the two files, so notes.txt is left out of the list and only
        // the .wav recording is shown.
        record("notes.txt");
        CallRecordingPreference activity = openFromMenu();

        CheckBox recordAll = activity.findViewById(R.id.record_all_calls_checkbox);
        // The checkbox starts unchecked, and one click switches recording on as CallRecorder sees
        // it.
        assertFalse(recordAll.isChecked());
        recordAll.performClick();
        assertTrue(CallRecorder.isCallRecordingEnabled());

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Call_20240101_1200.wav", ((TextView) row.findViewById(R.id.recorded_call_name)).getText().toString());

        // Send starts a chooser that wraps a message/rfc822 intent whose EXTRA_STREAM ends with
        // the recording's file name.
        row.findViewById(R.id.imageButton_send_recording).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Call_20240101_1200.wav"));
    }

    @Test
    public void longPressDeletesTheRecording() throws Exception {
        record("Call_1.wav");
        record("Call_2.wav");
        CallRecordingPreference activity = openFromMenu();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The name of row 0 is saved before deleting, because after deletion the adapter shifts
        // and position 0 holds the other file.
        String name = (String) list.getAdapter().getItem(0);

        // The long-click listener is called directly with position 0 and id 0. The confirmation
        // dialog fragment only exists once the looper is idled.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("DeleteCallRecordItemFragment");
        // button1 confirms. After idling, the file is gone from disk, the list has one row left,
        // and that remaining file still exists.
        confirm.getDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(ValnorelApp.getCallRecordingsDir(), name).exists());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(ValnorelApp.getCallRecordingsDir(), (String) list.getAdapter().getItem(0)).exists());
    }
}
