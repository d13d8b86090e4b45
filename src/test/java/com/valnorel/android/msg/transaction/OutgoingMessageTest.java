package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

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

    @Test
    public void composedMessageGoesToTheEngineAndIsMarkedSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallTests.startEngineWithAccount("alice");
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
}
