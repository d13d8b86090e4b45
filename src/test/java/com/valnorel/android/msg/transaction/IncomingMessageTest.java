package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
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
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A SIP text message from the far end, as the engine hands it to the message receiver and its
 * service: stored in its thread, notified and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {

    @Test
    public void receivedMessageIsStoredNotifiedAndShownInItsThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RegisteredUser user = startEngineWithAccount(app);

        VoipContext.getInstance().simulateIncomingMessage(user.getUserId(), "5551234", "Bob", "Hello there");
        runMessageServices(app, 1000);

        long threadId = threadOf("5551234");
        assertEquals(1, queryInt(MessagingDatabase.ConversationTable.InboxTable.CONTENT_URI, "count(*)",
                "thread_id=" + threadId + " AND message='Hello there' AND read=0"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(123);
        assertEquals("Hello there", shadowOf(notification).getContentText());

        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createThreadIntent(app, threadId)).setup().get();
        idle(500);
        assertEquals("5551234", screen.getTitle().toString());
        assertEquals(Collections.singletonList("Hello there"), shownMessages(screen));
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
