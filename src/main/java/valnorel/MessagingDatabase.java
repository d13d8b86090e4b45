package valnorel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

/**
 * Contract of the SIP message store: the tables im_thread, im_conversation and im_error, their
 * content URIs in ValnorelContentProvider, and the helpers that write them.
 *
 * Message types: 1 inbox, 2 sent, 3 draft, 4 outbox (being sent), 5 failed, 6 queued. Status: -1
 * none, 0 delivered, 32 delivery pending, 64 delivery failed.
 */
public final class MessagingDatabase {
    private MessagingDatabase() {
    }

    /**
     * One row per conversation: its recipient(s), account and engine contact, and a summary kept
     * up to date by triggers on im_conversation.
     */
    public static final class ThreadTable {
        /**
         * threads/simple lists the rows, threads/# addresses one.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "threads");

        private ThreadTable() {
        }

        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS im_thread ("
                    + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " recipient TEXT NOT NULL,"
                    + " account_id INTEGER NOT NULL DEFAULT -1,"
                    + " contact_id INTEGER NOT NULL DEFAULT -1,"
                    + " message_count INTEGER NOT NULL DEFAULT 0,"
                    + " missed_message_count INTEGER NOT NULL DEFAULT 0,"
                    + " snippet TEXT,"
                    + " date INTEGER NOT NULL DEFAULT 0"
                    + " );");
        }
    }

    /**
     * The messages. The thread's message_count (drafts left out), snippet, date and
     * missed_message_count (unread incoming messages) follow its messages through triggers.
     */
    public static final class ConversationTable {
        /**
         * conversations/# gives the messages of a thread, conversations/msgId/# one message.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "conversations");
        public static final Uri CONTENT_DRAFT_URI = Uri.withAppendedPath(CONTENT_URI, "draft");

        /**
         * New outgoing messages go here (type 6); the receiver service sends them one by one.
         */
        public static final Uri queuedUri = Uri.withAppendedPath(CONTENT_URI, "queued");

        private static final int SNIPPET_LENGTH = 100;

        private ConversationTable() {
        }

        public static final class InboxTable {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(ConversationTable.CONTENT_URI, "inbox");

            private InboxTable() {
            }
        }

        public static final class OutboxTable {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(ConversationTable.CONTENT_URI, "outbox");

            private OutboxTable() {
            }
        }

        public static final class DraftTable {
            public static final Uri CONTENT_URI = CONTENT_DRAFT_URI;

            private DraftTable() {
            }
        }

        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS im_conversation ("
                    + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " thread_id INTEGER NOT NULL,"
                    + " address TEXT,"
                    + " message TEXT,"
                    + " snippet TEXT,"
                    + " date INTEGER NOT NULL DEFAULT 0,"
                    + " date_sent INTEGER NOT NULL DEFAULT 0,"
                    + " read INTEGER NOT NULL DEFAULT 0,"
                    + " seen INTEGER NOT NULL DEFAULT 0,"
                    + " type INTEGER NOT NULL DEFAULT 0,"
                    + " status INTEGER NOT NULL DEFAULT -1,"
                    + " error_code INTEGER NOT NULL DEFAULT 0"
                    + " );");
            db.execSQL("CREATE INDEX IF NOT EXISTS im_conversation_thread_index ON im_conversation (thread_id);");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS im_conversation_inserted AFTER INSERT ON im_conversation"
                    + " BEGIN"
                    + "  UPDATE im_thread SET"
                    + "   message_count = (SELECT COUNT(*) FROM im_conversation WHERE thread_id = new.thread_id AND type <> 3),"
                    + "   snippet = new.snippet,"
                    + "   date = new.date,"
                    + "   missed_message_count = missed_message_count"
                    + "    + (CASE WHEN new.type = 1 AND new.read = 0 THEN 1 ELSE 0 END)"
                    + "  WHERE _id = new.thread_id;"
                    + " END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS im_conversation_deleted AFTER DELETE ON im_conversation"
                    + " BEGIN"
                    + "  UPDATE im_thread SET"
                    + "   message_count = (SELECT COUNT(*) FROM im_conversation WHERE thread_id = old.thread_id AND type <> 3),"
                    + "   snippet = (SELECT snippet FROM im_conversation WHERE thread_id = old.thread_id ORDER BY date DESC LIMIT 1),"
                    + "   date = IFNULL((SELECT MAX(date) FROM im_conversation WHERE thread_id = old.thread_id), date),"
                    + "   missed_message_count = (SELECT COUNT(*) FROM im_conversation WHERE thread_id = old.thread_id AND type = 1 AND read = 0)"
                    + "  WHERE _id = old.thread_id;"
                    + " END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS im_conversation_updated AFTER UPDATE OF read, type ON im_conversation"
                    + " BEGIN"
                    + "  UPDATE im_thread SET"
                    + "   message_count = (SELECT COUNT(*) FROM im_conversation WHERE thread_id = new.thread_id AND type <> 3),"
                    + "   missed_message_count = (SELECT COUNT(*) FROM im_conversation WHERE thread_id = new.thread_id AND type = 1 AND read = 0)"
                    + "  WHERE _id = new.thread_id;"
                    + " END;");
        }

        /**
         * The snippet shown for a message in lists: the text on one line, cut to 100 characters.
         */
        public static String truncateSnippet(String text) {
            if (text == null) {
                return "";
            }
            String snippet = text.replace('\n', ' ').replace('\r', ' ').trim();
            if (snippet.length() > SNIPPET_LENGTH) {
                snippet = snippet.substring(0, SNIPPET_LENGTH);
            }
            return snippet;
        }

        /**
         * True for the types of messages this side wrote: sent, outbox, failed and queued.
         */
        public static boolean isFailedStatus(int type) {
            return type == 2 || type == 4 || type == 5 || type == 6;
        }

        /**
         * Moves one message (conversations/msgId/#) to another type with the given error code; a
         * failed message becomes unread, so that the failed-message notification counts it.
         * Returns whether the message was found.
         */
        public static boolean updateMessageType(Context context, Uri msgUri, int type, int errorCode) {
            ContentValues values = new ContentValues(3);
            values.put("type", type);
            values.put("error_code", errorCode);
            if (type == 5) {
                values.put("read", 0);
            }
            return context.getContentResolver().update(msgUri, values, null, null) > 0;
        }

        /**
         * Stores an outgoing message of a thread under the given URI (for new messages
         * {@link #queuedUri}). With deliveryReport the message waits for its delivery status
         * (32), otherwise it has none (-1). Returns the new message's URI.
         */
        public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body,
                                          long date, boolean deliveryReport, long threadId) {
            ContentValues values = new ContentValues(9);
            values.put("thread_id", threadId);
            values.put("address", address);
            values.put("message", body);
            values.put("snippet", truncateSnippet(body));
            values.put("date", date);
            values.put("read", 1);
            values.put("seen", 1);
            values.put("status", deliveryReport ? 32 : -1);
            values.put("error_code", 0);
            return resolver.insert(uri, values);
        }
    }

    /**
     * Error texts reported for messages, each stored once; a message's error_code is the id.
     */
    public static final class ErrorTable {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "errors");

        private ErrorTable() {
        }

        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS im_error ("
                    + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " error_message TEXT NOT NULL"
                    + " );");
        }
    }
}
