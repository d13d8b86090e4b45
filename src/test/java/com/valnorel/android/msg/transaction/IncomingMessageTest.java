/*
 * Starts the engine with one account, injects a text message from the far end and runs the message
 * services. It then checks for an unread inbox row in the number's thread and a notification
 * carrying the text. Last, it opens the compose screen for that thread and expects the number as
 * its title and that single message. The helpers come from MessageTests.
 */
package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.valnorel.android.msg.ui.ComposeMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import valnorel.CallTests;
import valnorel.MessagingDatabase;
import valnorel.RegisteredUser;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static com.valnorel.android.msg.transaction.MessageTests.*;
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
        RegisteredUser user = CallTests.startEngineWithAccount("alice");

        // The simulated message is addressed to the started account's user id.
        VoipContext.getInstance().simulateIncomingMessage(user.getUserId(), "5551234", "Bob", "Hello there");
        // Runs the message receiver and service work for 1000 ms before the database is read.
        runMessageServices(app, 1000);

        long threadId = threadOf("5551234");
        // count(*) with the thread, text and read=0 filter expects exactly one unread row.
        assertEquals(1, queryInt(MessagingDatabase.ConversationTable.InboxTable.CONTENT_URI, "count(*)",
                "thread_id=" + threadId + " AND message='Hello there' AND read=0"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(123);
        assertEquals("Hello there", shadowOf(notification).getContentText());

        // The screen is opened for the thread id looked up above, not built from the number.
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createThreadIntent(app, threadId)).setup().get();
        idle(500);
        assertEquals("5551234", screen.getTitle().toString());
        assertEquals(Collections.singletonList("Hello there"), shownMessages(screen));
    }
}
