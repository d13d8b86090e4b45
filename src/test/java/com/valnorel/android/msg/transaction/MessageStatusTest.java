package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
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

import java.util.ArrayList;
import java.util.List;

import valnorel.Conversation;
import valnorel.MessagingDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        long threadId = Conversation.getThreadId("5550002", -1);
        Uri delivered = addSentMessage(app, threadId, "first");
        Uri failed = addSentMessage(app, threadId, "second");
        Uri failedToo = addSentMessage(app, threadId, "third");

        new SipMessageStatusReceiver().onReceive(app, statusIntent(delivered, 0, null));
        new SipMessageStatusReceiver().onReceive(app, statusIntent(failed, 64, "User busy"));
        new SipMessageStatusReceiver().onReceive(app, statusIntent(failedToo, 64, "User busy"));
        runMessageServices(app, 600);

        assertEquals(0, queryInt(delivered, "status", null));
        assertEquals(0, queryInt(delivered, "error_code", null));
        assertEquals(app.getString(R.string.delivery_toast_body), ShadowToast.getTextOfLatestToast());
        assertEquals(64, queryInt(failed, "status", null));
        int errorId = queryInt(failed, "error_code", null);
        assertEquals(errorId, queryInt(failedToo, "error_code", null));
        assertEquals(1, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "count(DISTINCT error_code)",
                "thread_id=" + threadId + " AND error_code<>0"));

        // The message's details name the error the engine reported.
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createThreadIntent(app, threadId)).setup().get();
        idle(500);
        ListView history = screen.findViewById(R.id.history);
        int row = shownMessages(screen).indexOf("second");
        history.getChildAt(row).findViewById(R.id.message_block).performClick();
        idle(100);
        CharSequence details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertTrue(details.toString(), details.toString().endsWith("User busy"));
    }

    @Test
    public void messageSentWhileTheEngineIsDownIsMarkedFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine is not running (its service was never started), so it refuses the send.
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();

        ((EditText) screen.findViewById(R.id.recipients_editor)).setText("5550003");
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("Anyone there?");
        screen.findViewById(R.id.send_button).performClick();
        runMessageServices(app, 1600);

        long threadId = threadOf("5550003");
        assertEquals(5, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "type", "thread_id=" + threadId));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(789);
        assertEquals(app.getString(R.string.message_send_failed_title), shadowOf(notification).getContentTitle());
    }

    @Test
    public void messagesLeftInTheOutboxFailAfterBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long threadId = Conversation.getThreadId("5550005", -1);
        Uri message = addSentMessage(app, threadId, "interrupted");
        ContentValues outbox = new ContentValues();
        outbox.put("type", 4);
        app.getContentResolver().update(message, outbox, null, null);

        new SipMessageReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runMessageServices(app, 600);

        assertEquals(5, queryInt(message, "type", null));
        assertEquals(0, queryInt(message, "read", null));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(789));
    }

    // ------------------------------------------------------------------------------------------

    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the message services that the receivers start, as Android would, until the time is up.
     */
    private static void runMessageServices(Application app, int ms) throws InterruptedException {
        for (int round = 0; round < ms / 200; round++) {
            idle(200);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(SipMessageReceiverService.class.getName())) {
                    Robolectric.buildService(SipMessageReceiverService.class, started).create().startCommand(0, 1);
                } else if (name.equals(SipMessageStatusService.class.getName())) {
                    Robolectric.buildService(SipMessageStatusService.class, started).create().startCommand(0, 1);
                }
            }
        }
    }

    private static Intent statusIntent(Uri message, int status, String error) {
        Intent intent = new Intent("com.valnorel.android.msg.transaction.SipMessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
                message);
        intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_STATUS", status);
        if (error != null) {
            intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_ERROR_MESSAGE", error);
        }
        return intent;
    }

    private static Uri addSentMessage(Application app, long threadId, String text) {
        Uri queued = MessagingDatabase.ConversationTable.addMessageToUri(app.getContentResolver(),
                MessagingDatabase.ConversationTable.queuedUri, "5550002", text, System.currentTimeMillis(), true, threadId);
        ContentValues sent = new ContentValues();
        sent.put("type", 2);
        app.getContentResolver().update(queued, sent, null, null);
        return queued;
    }

    private static long threadOf(String recipient) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Conversation.CONTENT_URI,
                new String[] {"_id"}, "recipient=?", new String[] {recipient}, null);
        try {
            assertTrue("no thread for " + recipient, cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private static int queryInt(Uri uri, String column, String selection) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {column}, selection, null, null);
        try {
            assertTrue("no row at " + uri + " where " + selection, cursor.moveToFirst());
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    private static List<String> shownMessages(ComposeMessageActivity screen) throws InterruptedException {
        idle(300);
        ListView history = screen.findViewById(R.id.history);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < history.getChildCount(); i++) {
            texts.add(((TextView) history.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
        return texts;
    }
}
