/*
 * Robolectric tests of how ComposeMessageActivity is opened and left. The first test sends
 * ActionBroadcastReceiver's send-message intent and checks the activity intent it starts: a thread
 * id for a number that has a thread, and a recipient extra for a number without one. The other
 * tests fill the recipient and text editors, take the activity through pause, stop and destroy,
 * and read the draft back from the provider. They poll with idle because the app saves and loads
 * drafts off the main thread. idle and threadOf repeat the package-private helpers in
 * MessageTests, which this package cannot reach.
 */
package com.valnorel.android.msg.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import valnorel.AccountBuilder;
import valnorel.AccountCache;
import valnorel.AccountDatabase;
import valnorel.Conversation;
import valnorel.MessagingDatabase;
import valnorel.Protocol;
import valnorel.TransportType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compose screen: opened for a number by the message action, it keeps unsent text as its
 * thread's draft, and drops text that has nobody to go to only when the user agrees.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {

    @Test
    public void sendMessageActionOpensTheNumbersThreadOrANewConversation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // addAccount waits for the account cache to fill, so the account is in place before the
        // action is sent.
        addAccount(app);
        // Creates the thread for 5550301 first, so the first action finds it; 5550302 is left
        // without a thread.
        long threadId = Conversation.getThreadId("5550301", -1);

        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createSendMessageIntent(app, "5550301"));
        // getNextStartedActivity takes started activities in order, so each call sees the intent
        // from the onReceive just before it.
        Intent thread = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), thread.getComponent().getClassName());
        // 0 is the fallback for a missing extra, which would not match a real thread id.
        assertEquals(threadId, thread.getLongExtra("thread_id", 0));

        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createSendMessageIntent(app, "5550302"));
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("5550302", compose.getStringExtra("recipient"));
    }

    @Test
    public void draftIsKeptAcrossVisitsOfItsThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ComposeMessageActivity> first = Robolectric.buildActivity(ComposeMessageActivity.class).setup();
        ((EditText) first.get().findViewById(R.id.recipients_editor)).setText("5550101");
        ((EditText) first.get().findViewById(R.id.embedded_text_editor)).setText("Call me when");
        first.pause().stop().destroy();
        assertEquals("Call me when", awaitDraft("5550101"));
        // The thread exists by now, since awaitDraft found the draft through it.
        long threadId = threadOf("5550101");

        // Each visit shows the draft, and leaving keeps it for the next one.
        for (int visit = 0; visit < 2; visit++) {
            ActivityController<ComposeMessageActivity> again = Robolectric.buildActivity(ComposeMessageActivity.class,
                    ComposeMessageActivity.createThreadIntent(app, threadId)).setup();
            EditText shown = (EditText) again.get().findViewById(R.id.embedded_text_editor);
            // Waits up to 100 rounds of 40 ms, about 4 s, for the background load to fill the
            // editor, and stops as soon as any text appears.
            for (int i = 0; i < 100 && shown.getText().length() == 0; i++) {
                idle(40);
            }
            assertEquals("Call me when", shown.getText().toString());
            again.pause().stop().destroy();
            // Checking after every visit catches a draft that is lost when it is loaded and then
            // left unchanged.
            assertEquals("Call me when", awaitDraft("5550101"));
        }
    }

    @Test
    public void textWithoutRecipientIsDroppedOnlyWhenTheUserAgrees() throws Exception {
        ActivityController<ComposeMessageActivity> screen = Robolectric.buildActivity(ComposeMessageActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.embedded_text_editor)).setText("Nobody to send to");

        // With text but no recipient, back asks first instead of finishing.
        screen.get().onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(screen.get().isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Idles 300 ms after destroy, so a draft save started off the main thread would have
        // landed before the count is taken.
        idle(300);
        Cursor drafts = RuntimeEnvironment.getApplication().getContentResolver().query(
                MessagingDatabase.ConversationTable.CONTENT_DRAFT_URI, new String[] {"message"},
                "message=?", new String[] {"Nobody to send to"}, null);
        // Matches by text across all threads, since with no recipient there is no thread id to
        // look for.
        assertEquals(0, drafts.getCount());
        drafts.close();
    }

    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addAccount(Application app) throws InterruptedException {
        // Inserts a SIP account over UDP with a fixed user straight into the account database.
        AccountDatabase.getInstance().insertAccount(new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app));
        // The account cache reloads on its own thread.
        for (int i = 0; i < 50 && AccountCache.getInstance().size() == 0; i++) {
            Thread.sleep(100);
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

    /** The recipient's draft once its thread holds one (the app reads and saves drafts on background threads). */
    private static String awaitDraft(String recipient) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Cursor thread = RuntimeEnvironment.getApplication().getContentResolver().query(Conversation.CONTENT_URI,
                    new String[] {"_id"}, "recipient=?", new String[] {recipient}, null);
            // Without a thread yet, the draft query runs with thread_id=-1, and the loop goes on
            // waiting for both the thread and the draft.
            long threadId = thread.moveToFirst() ? thread.getLong(0) : -1;
            thread.close();
            // Both queries are repeated each round because the thread and its draft can appear at
            // different times.
            Cursor draft = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MessagingDatabase.ConversationTable.CONTENT_DRAFT_URI, new String[] {"message"},
                    "thread_id=" + threadId, null, null);
            try {
                if (draft.moveToFirst()) {
                    return draft.getString(0);
                }
            } finally {
                draft.close();
            }
            idle(40);
        }
        // After about 4 s of polling, null makes the caller's assertEquals fail with the expected
        // text shown.
        return null;
    }
}
