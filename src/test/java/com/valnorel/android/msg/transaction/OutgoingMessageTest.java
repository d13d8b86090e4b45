/*
 * Robolectric tests of sending SIP text messages. Two tests start an engine account through
 * CallTests, type on a real ComposeMessageActivity and pump the message services until the stored
 * rows reach type 2. The third test drives SipMessageReceiverService by hand, using intents built
 * the way its receiver builds them. stopEngine runs after each test to remove the accounts and
 * stop the engine service that CallTests started.
 */
package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import valnorel.CallTests;
import valnorel.Conversation;
import valnorel.MessagingDatabase;

import static org.junit.Assert.assertEquals;
import static com.valnorel.android.msg.transaction.MessageTests.*;

/**
 * A SIP text message written on the compose screen, queued, handed to the engine by the message
 * service and marked with the engine's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingMessageTest {

    @After
    public void stopEngine() throws Exception {
        CallTests.removeAccountsAndStopService();
    }

    @Test
    public void composedMessagesGoToTheEngineAndAreMarkedSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallTests.startEngineWithAccount("alice");
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();

        ((EditText) screen.findViewById(R.id.recipients_editor)).setText("5550001");
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("See you at noon");
        screen.findViewById(R.id.send_button).performClick();
        // Twelve 200 ms rounds of service pumping; the assertions that follow expect the message
        // to have been marked by then.
        runMessageServices(app, 2400);

        long threadId = threadOf("5550001");
        // Type 2 is the sent state that awaitSent also checks; matching the exact text picks this
        // message within the thread.
        assertEquals(2, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "type",
                "thread_id=" + threadId + " AND message='See you at noon'"));
        // The text editor is empty once the send has been taken.
        assertEquals("", ((EditText) screen.findViewById(R.id.embedded_text_editor)).getText().toString());
        assertEquals(Collections.singletonList("See you at noon"), shownMessages(screen));

        // A second message from the same thread in the same run goes out too.
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("Make it one");
        screen.findViewById(R.id.send_button).performClick();
        // Polls instead of waiting a fixed time: up to 50 rounds of runMessageServices(200),
        // stopping as soon as both of the thread's messages have type 2.
        awaitSent(app, "thread_id=" + threadId, 2);
        assertEquals(Arrays.asList("See you at noon", "Make it one"), shownMessages(screen));
    }

    @Test
    public void messageToTwoRecipientsGoesToEachOfThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallTests.startEngineWithAccount("alice");
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();
        // Clears older log entries so only this test's engine traces are scanned below.
        ShadowLog.clear();

        ((EditText) screen.findViewById(R.id.recipients_editor)).setText("5558001, 5558002");
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("Meeting moved");
        screen.findViewById(R.id.send_button).performClick();
        // One text to two recipients must produce two sent rows.
        awaitSent(app, "message='Meeting moved'", 2);

        // Both rows sit in one thread whose recipient string joins the numbers with a semicolon
        // and no space, although they were typed with a comma and a space.
        assertEquals(2, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "count(*)",
                "thread_id=" + threadOf("5558001;5558002")));
        // The engine's trace of each send names the contact's address.
        Set<String> reached = new TreeSet<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMediaApi")) {
            if (item.msg.startsWith("message ") && item.msg.contains(" to contact ")) {
                // Keeps the last space-separated word of each matching line, so a line ending in "
                // 5558001" yields 5558001; the TreeSet drops duplicates and order.
                reached.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
            }
        }
        assertEquals(new TreeSet<String>(Arrays.asList("5558001", "5558002")), reached);
    }

    @Test
    public void eachSentReportIsJudgedByItsOwnResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long threadId = Conversation.getThreadId("5550004", -1);
        // Seeds a row stored as sent and then moves it to type 4, so the final check can only pass
        // if the service writes type 2 again.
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
            // The report carries result 1 and the message URI as data; the two send requests
            // around it carry result 0 through the two-argument received.
            service.onStartCommand(received(app, sent, 1), 0, 2);
            service.onStartCommand(received(app, new Intent("com.valnorel.android.msg.transaction.SEND_MESSAGE")), 0, 3);
        }
        // Runs after the monitor is released, giving the service 500 ms to work through the three
        // queued starts.
        idle(500);

        // Type 2 means the report was judged by its own result 1, not by the 0 of the request that
        // followed it.
        assertEquals(2, queryInt(message, "type", null));
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Runs the message services until the messages that match are all marked sent.
     */
    private static void awaitSent(Application app, String selection, int count) throws InterruptedException {
        // The count is checked before each round, so nothing runs when the rows are already sent;
        // after 50 rounds, about 10 s of idling, the loop gives up and the assert below reports
        // the shortfall.
        for (int round = 0; round < 50 && queryInt(MessagingDatabase.ConversationTable.CONTENT_URI,
                "count(*)", selection + " AND type=2") < count; round++) {
            runMessageServices(app, 200);
        }
        assertEquals(count, queryInt(MessagingDatabase.ConversationTable.CONTENT_URI, "count(*)",
                selection + " AND type=2"));
    }

    /**
     * The intent SipMessageReceiver hands to the service for a broadcast with the result code.
     */
    private static Intent received(Application app, Intent broadcast, int resultCode) {
        // Changes and returns the same intent object, now addressed to the service class, because
        // the tests call onStartCommand directly.
        broadcast.setClass(app, SipMessageReceiverService.class);
        broadcast.putExtra("result", resultCode);
        return broadcast;
    }

    private static Intent received(Application app, Intent broadcast) {
        // Uses 0 as the result for intents that carry no result.
        return received(app, broadcast, 0);
    }
}
