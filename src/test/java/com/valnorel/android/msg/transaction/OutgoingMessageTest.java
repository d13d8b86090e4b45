package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.phone.PollEventsService;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AccountRecorder;
import valnorel.AccountRegistry;
import valnorel.Conversation;
import valnorel.MessagingDatabase;
import valnorel.Protocol;
import valnorel.RegisteredUser;
import valnorel.TransportType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A SIP text message written on the compose screen, queued, handed to the engine by the message
 * service and marked with the engine's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingMessageTest {

    @Test
    public void composedMessageGoesToTheEngineAndIsMarkedSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startEngineWithAccount(app);
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();

        ((EditText) screen.findViewById(R.id.recipients_editor)).setText("5550001");
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("See you at noon");
        screen.findViewById(R.id.send_button).performClick();
        runMessageServices(app, 2400);

        long threadId = threadOf("5550001");
        assertEquals(2, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "type",
                "thread_id=" + threadId + " AND message='See you at noon'"));
        assertEquals("", ((EditText) screen.findViewById(R.id.embedded_text_editor)).getText().toString());
        assertEquals(Collections.singletonList("See you at noon"), shownMessages(screen));
    }

    @Test
    public void eachSentReportIsJudgedByItsOwnResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long threadId = Conversation.getThreadId("5550004", -1);
        Uri message = addSentMessage(app, threadId, "on its way");
        ContentValues outbox = new ContentValues();
        outbox.put("type", 4);
        app.getContentResolver().update(message, outbox, null, null);

        SipMessageReceiverService service = Robolectric.buildService(SipMessageReceiverService.class).create().get();
        // The engine reports the message sent (result 1) while the next send request (no result)
        // arrives, both before the service's thread gets to them.
        synchronized (service) {
            service.onStartCommand(received(app, new Intent("com.valnorel.android.msg.transaction.SEND_MESSAGE")), 0, 1);
            Thread.sleep(300);
            Intent sent = new Intent("com.valnorel.android.msg.transaction.MESSAGE_SENT", message);
            service.onStartCommand(received(app, sent, 1), 0, 2);
            service.onStartCommand(received(app, new Intent("com.valnorel.android.msg.transaction.SEND_MESSAGE")), 0, 3);
        }
        idle(500);

        assertEquals(2, queryInt(message, "type", null));
    }

    // ------------------------------------------------------------------------------------------

    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void startEngine() throws InterruptedException {
        Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        idle(200);
    }

    private static RegisteredUser startEngineWithAccount(Application app) throws InterruptedException {
        startEngine();
        AccountConfig account = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app);
        new AccountRecorder(account, app, new AccountRecorder.RecorderCallback() {
            public void onAccountCreated(AccountConfig created) {
            }

            public void onFailure() {
            }
        }, null).save();
        RegisteredUser user = null;
        for (int i = 0; i < 50 && user == null; i++) {
            idle(100);
            user = AccountRegistry.getInstance().findInfoByAccountId(account.getAccountId());
        }
        assertNotNull(user);
        idle(1000);
        return user;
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

    /**
     * The intent SipMessageReceiver hands to the service for a broadcast with the result code.
     */
    private static Intent received(Application app, Intent broadcast, int resultCode) {
        broadcast.setClass(app, SipMessageReceiverService.class);
        broadcast.putExtra("result", resultCode);
        return broadcast;
    }

    private static Intent received(Application app, Intent broadcast) {
        return received(app, broadcast, 0);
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
