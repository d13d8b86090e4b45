/*
 * Tests the diagnostics preference screen around the engine's debug log, whose files sit in the
 * log folder under the app files path. With the debug checkbox on, logLine writes files. Sending
 * mails them as readable content links, turns logging off and offers deletion. Deleting is refused
 * with a toast while logging is off; otherwise it asks for confirmation, empties the folder and
 * unticks the checkbox. Sending with no files only shows a toast.
 */
package valnorel;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.PreferenceTests.*;

/**
 * The diagnostics screen: the engine debug log switched on, sent by mail and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticPreferenceFragmentTest {

    /**
     * The diagnostics fragment is found by its tag in the container's fragment manager.
     */
    private static PreferenceFragment screen(ValnorelPreferenceActivityContainer activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("DiagnosticPreferenceFragment");
    }

    private static File[] logFiles() {
        // listFiles gives null when the folder is missing; returning an empty array instead lets
        // callers compare lengths.
        File[] files = new File(FeatureFlags.getAppFilesPath() + "log/").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void debugLogIsRecordedAndSentByMail() throws Exception {
        ValnorelPreferenceActivityContainer activity = open(104);
        PreferenceFragment fragment = screen(activity);
        String debugKey = activity.getString(R.string.pref_key_enable_debug_log);

        tap(fragment, debugKey);
        // One tap through PreferenceTests.tap ticks the checkbox, after which logged lines reach
        // files.
        assertTrue(((CheckBoxPreference) fragment.findPreference(debugKey)).isChecked());
        VoipContext.getInstance().logLine("a line for the log");
        assertTrue(logFiles().length > 0);

        tap(fragment, activity.getString(R.string.pref_key_sent_debug_log));
        // Confirms the send prompt; idling lets the mail intent be started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(activity.getString(R.string.native_crash_email_destination_address),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One attachment per log file present.
        assertEquals(logFiles().length, attached.size());
        // The mail app gets content links that it is allowed to read, not links to private files.
        StringBuilder sent = new StringBuilder();
        for (Uri uri : attached) {
            assertEquals("content", uri.getScheme());
            // Each attachment is read through the content resolver, as the mail app would, and the
            // texts are joined to look for the logged line.
            sent.append(new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(sent.toString().contains("a line for the log"));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sending has turned the debug log off.
        assertFalse(((CheckBoxPreference) fragment.findPreference(debugKey)).isChecked());
        // The offer to delete the log follows.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deleteIsOfferedOnlyWhileLoggingAndEmptiesTheLog() {
        ValnorelPreferenceActivityContainer activity = open(104);
        PreferenceFragment fragment = screen(activity);
        String debugKey = activity.getString(R.string.pref_key_enable_debug_log);
        String deleteKey = activity.getString(R.string.pref_key_delete_debug_log);

        // While logging is off the delete row only shows a toast; no confirmation fragment is
        // added.
        tap(fragment, deleteKey);
        assertEquals(activity.getString(R.string.debug_log_not_enabled_msg), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("DiagnosticPreferenceFragmentController"));

        tap(fragment, debugKey);
        VoipContext.getInstance().logLine("a line for the log");
        assertTrue(logFiles().length > 0);
        tap(fragment, deleteKey);
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("DiagnosticPreferenceFragmentController");
        assertNotNull(confirm);
        // Pressing button1 in the confirmation deletes the log files.
        confirm.getDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, logFiles().length);
        assertFalse(((CheckBoxPreference) fragment.findPreference(debugKey)).isChecked());
        // The delete row's summary then reads as if no log file exists.
        assertEquals(activity.getString(R.string.delete_debug_log_file_not_existing_summary),
                fragment.findPreference(deleteKey).getSummary().toString());
    }

    @Test
    public void sendWithoutLogsOnlyTellsSo() {
        ValnorelPreferenceActivityContainer activity = open(104);
        tap(screen(activity), activity.getString(R.string.pref_key_sent_debug_log));
        // With no files, sending shows a toast with that same no-file text and starts no mail.
        assertEquals(activity.getString(R.string.delete_debug_log_file_not_existing_summary), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
