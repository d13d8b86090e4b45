/*
 * Tests message status handling with the engine not started. Sent messages are added straight into
 * a thread and status intents are fed to the status receiver. After the message services run, the
 * test reads back the stored status and error code, and the details dialog shows the error text.
 * The other tests send from the compose screen with no engine, and feed a boot intent to the
 * message receiver for outbox rows, then check the stored type and notification.
 */
package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valnorel.Conversation;
import valnorel.MessagingDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.valnorel.android.msg.transaction.MessageTests.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * What happens to a message after it left: its delivery status and error text, a send the engine
 * refuses, and messages still in the outbox at boot. The engine is not started here.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStatusTest {

    @Test
    public void deliveryStatusIsStoredWithItsErrorText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Aligns the simulated clock with the wall clock before the messages are added.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        long threadId = Conversation.getThreadId("5550002", -1);
        Uri delivered = addSentMessage(app, threadId, "first");
        Uri failed = addSentMessage(app, threadId, "second");
        Uri failedToo = addSentMessage(app, threadId, "third");

        // Three receiver calls: one with status 0 and no error text, two with status 64 and the
        // same error text.
        new SipMessageStatusReceiver().onReceive(app, statusIntent(delivered, 0, null));
        new SipMessageStatusReceiver().onReceive(app, statusIntent(failed, 64, "User busy"));
        new SipMessageStatusReceiver().onReceive(app, statusIntent(failedToo, 64, "User busy"));
        runMessageServices(app, 600);

        // Status 0 is expected to leave error_code at 0 and to show the delivery toast.
        assertEquals(0, queryInt(delivered, "status", null));
        assertEquals(0, queryInt(delivered, "error_code", null));
        assertEquals(app.getString(R.string.delivery_toast_body), ShadowToast.getTextOfLatestToast());
        assertEquals(64, queryInt(failed, "status", null));
        // Both failures with the same text must share one error_code, and the thread holds one
        // distinct nonzero code, so identical error texts map to one id.
        int errorId = queryInt(failed, "error_code", null);
        assertEquals(errorId, queryInt(failedToo, "error_code", null));
        assertEquals(1, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "count(DISTINCT error_code)",
                "thread_id=" + threadId + " AND error_code<>0"));

        // The message's details name the error the engine reported.
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createThreadIntent(app, threadId)).setup().get();
        idle(500);
        ListView history = screen.findViewById(R.id.history);
        // Finds the list row by its shown text and clicks its message block to open the details
        // dialog.
        int row = shownMessages(screen).indexOf("second");
        history.getChildAt(row).findViewById(R.id.message_block).performClick();
        idle(100);
        CharSequence details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // The assertion message prints the full details text if its ending does not match.
        assertTrue(details.toString(), details.toString().endsWith("User busy"));
    }

    @Test
    public void messageSentWhileTheEngineIsDownIsMarkedFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine is not running (its service was never started), so it refuses the send.
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();

        ((EditText) screen.findViewById(R.id.recipients_editor)).setText("5550003");
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("Anyone there?");
        // The send happens with no engine running.
        screen.findViewById(R.id.send_button).performClick();

        // The open thread shows the failure (and, being seen, clears the failure notification).
        String failed = app.getString(R.string.message_send_failed_title);
        ListView history = screen.findViewById(R.id.history);
        // Loops up to 50 rounds, each running the message services for 200 ms, until the list has
        // one row whose date field shows the failed title.
        for (int round = 0; round < 50 && !(history.getChildCount() == 1
                && failed.equals(((TextView) history.getChildAt(0).findViewById(R.id.date_view)).getText().toString()));
                round++) {
            runMessageServices(app, 200);
        }
        long threadId = threadOf("5550003");
        // The stored type is expected to be 5, the same value the boot test expects for a failed
        // outbox row.
        assertEquals(5, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "type", "thread_id=" + threadId));
        assertEquals(failed, ((TextView) history.getChildAt(0).findViewById(R.id.date_view)).getText().toString());
    }

    @Test
    public void messagesLeftInTheOutboxFailAfterBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long threadId = Conversation.getThreadId("5550005", -1);
        Uri message = addSentMessage(app, threadId, "interrupted");
        ContentValues outbox = new ContentValues();
        // Changes the added message's type to 4 before the boot intent is sent.
        outbox.put("type", 4);
        app.getContentResolver().update(message, outbox, null, null);

        // The boot-completed intent is handed directly to the message receiver.
        new SipMessageReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runMessageServices(app, 600);

        // After boot, the row is expected to have type 5 and read 0, with notification 789 posted.
        assertEquals(5, queryInt(message, "type", null));
        assertEquals(0, queryInt(message, "read", null));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(789));
    }

    // ------------------------------------------------------------------------------------------

    private static Intent statusIntent(Uri message, int status, String error) {
        // Builds the broadcast that the status receiver handles, with the message URI as data; the
        // error extra is added only when non-null, so a delivered message carries no error text.
        Intent intent = new Intent("com.valnorel.android.msg.transaction.SipMessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
                message);
        intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_STATUS", status);
        if (error != null) {
            intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_ERROR_MESSAGE", error);
        }
        return intent;
    }
}
