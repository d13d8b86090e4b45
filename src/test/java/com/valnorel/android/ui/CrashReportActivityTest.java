package com.valnorel.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The crash screen of a native crash: it mails the crash dumps, then clears them on the user's
 * answer. (Its Java-crash branch hands the exception on to the crash handler, which ends the
 * process, so it is not run here.)
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportActivityTest {

    @Test
    public void nativeCrashDumpsAreMailedThenCleared() throws Exception {
        File dumps = new File(ValnorelApp.getDumpDir());
        dumps.mkdirs();
        File dump = new File(dumps, "crash.dmp");
        try (FileOutputStream out = new FileOutputStream(dump)) {
            out.write(1);
        }
        Intent intent = new Intent().putExtra("is_native_crash", true);
        ValnorelCrashActivity activity = Robolectric.buildActivity(ValnorelCrashActivity.class, intent).setup().get();
        activity.findViewById(R.id.saveButton).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attached.size());
        assertEquals("crash.dmp", attached.get(0).getLastPathSegment());

        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, dumps.listFiles().length);
    }
}
