/*
 * Helpers for the message tests in this package, all static and driven from the test thread
 * against Robolectric's main looper. idle advances the looper in 20 ms steps with real sleeps
 * between them, so background threads get wall-clock time. runMessageServices uses idle and then
 * hands queued service starts to one cached instance per service, kept as long as the same
 * application object is passed. The other helpers seed a sent message and read rows or the compose
 * screen's list back, and they fail the test through assertTrue when a query finds no row.
 */
package com.valnorel.android.msg.transaction;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.voxsun.www.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnorel.Conversation;
import valnorel.MessagingDatabase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the message tests share: the message services run as Android runs them, and reading back
 * the stored and shown messages (the engine with an account comes from CallTests).
 */
public final class MessageTests {
    /**
     * Application the cached services were built for; passing a different one empties the cache,
     * so services built for an earlier test's application are not reused.
     */
    private static Application servicesApp;
    /**
     * Service instances keyed by component class name, so every later start of a service goes to
     * the instance that handled its first start.
     */
    private static final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Start id counter shared by all calls; it is pre-incremented, so the first start gets 1.
     */
    private static int startId;

    private MessageTests() {
    }

    /**
     * Runs ms / 20 rounds of idle-then-sleep and one final idle; e.g. 300 gives 15 rounds, about
     * 300 ms of real time, while any value under 20 gives only the final idle.
     */
    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the message services that the receivers start, as Android would, until the time is up:
     * one instance of each service, handed every start in order.
     */
    public static void runMessageServices(Application app, int ms) throws InterruptedException {
        // Compared by identity, so a new application object drops the cached services.
        if (app != servicesApp) {
            servicesApp = app;
            services.clear();
        }
        // Runs ms / 200 rounds, each idling 200 ms before draining; e.g. 2400 gives 12 rounds, and
        // a value under 200 runs nothing at all.
        for (int round = 0; round < ms / 200; round++) {
            idle(200);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                Service service = services.get(name);
                // Only these two service classes are built; a start for any other component is
                // consumed and skipped, because service stays null.
                if (service == null && name.equals(SipMessageReceiverService.class.getName())) {
                    service = Robolectric.buildService(SipMessageReceiverService.class).create().get();
                } else if (service == null && name.equals(SipMessageStatusService.class.getName())) {
                    service = Robolectric.buildService(SipMessageStatusService.class).create().get();
                }
                if (service != null) {
                    services.put(name, service);
                    service.onStartCommand(started, 0, ++startId);
                }
            }
        }
    }

    /**
     * Adds the text through the queued URI with a fixed sender number and the current time, then
     * rewrites its type to 2, the value awaitSent counts as sent; the returned URI addresses that
     * one row.
     */
    static Uri addSentMessage(Application app, long threadId, String text) {
        Uri queued = MessagingDatabase.ConversationTable.addMessageToUri(app.getContentResolver(),
                MessagingDatabase.ConversationTable.queuedUri, "5550002", text, System.currentTimeMillis(), true, threadId);
        ContentValues sent = new ContentValues();
        sent.put("type", 2);
        app.getContentResolver().update(queued, sent, null, null);
        return queued;
    }

    /**
     * Fails the test when no thread has exactly this recipient string; with several matches it
     * returns the first row's id.
     */
    static long threadOf(String recipient) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Conversation.CONTENT_URI,
                new String[] {"_id"}, "recipient=?", new String[] {recipient}, null);
        try {
            assertTrue("no thread for " + recipient, cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The column may be an expression such as count(*); selection is passed raw with no arguments,
     * so any values must be written into it.
     */
    static int queryInt(Uri uri, String column, String selection) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {column}, selection, null, null);
        try {
            assertTrue("no row at " + uri + " where " + selection, cursor.moveToFirst());
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    static List<String> shownMessages(ComposeMessageActivity screen) throws InterruptedException {
        idle(300);
        ListView history = screen.findViewById(R.id.history);
        List<String> texts = new ArrayList<String>();
        // Reads only the rows the ListView has laid out as children, so messages scrolled out of
        // view are missing from the result.
        for (int i = 0; i < history.getChildCount(); i++) {
            texts.add(((TextView) history.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
        return texts;
    }
}
