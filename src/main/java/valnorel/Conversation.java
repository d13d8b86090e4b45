package valnorel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A message conversation: a thread (im_thread row) with its recipients and account. The thread is
 * created on first need (a message sent or received, a draft saved) and carries the engine
 * contact that the thread's messages are sent to.
 */
public class Conversation {
    /**
     * The thread rows (threads/simple is the route that lists them).
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(MessagingDatabase.ThreadTable.CONTENT_URI, "simple");

    public static final String[] PROJECTION = {
            "_id",
            "recipient",
            "account_id",
            "contact_id",
            "message_count",
            "missed_message_count",
            "snippet",
            "date"
    };

    private static Context appContext;

    private long threadId;
    private int accountId;
    private Recipients recipients;

    public interface DeleteListener {
        /**
         * Runs on the main thread; count is the number of rows removed.
         */
        void onDeleteComplete(int token, int count);
    }

    private Conversation(long threadId, int accountId, Recipients recipients) {
        this.threadId = threadId;
        this.accountId = accountId;
        this.recipients = recipients;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A conversation not stored yet, for the given account.
     */
    public static Conversation createNew(int accountId) {
        return new Conversation(0, accountId, Recipients.of(new ArrayList<String>(), false));
    }

    /**
     * The stored conversation of a thread, or null when there is no such thread.
     */
    public static Conversation get(long threadId) {
        Cursor cursor = appContext.getContentResolver().query(
                ContentUris.withAppendedId(MessagingDatabase.ThreadTable.CONTENT_URI, threadId),
                new String[] { "recipient", "account_id" }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Conversation(threadId, cursor.getInt(1), Recipients.parse(cursor.getString(0), false));
        } finally {
            cursor.close();
        }
    }

    /**
     * The thread of the recipient (an address, or several joined with ";") in the account,
     * created when there is none yet. A thread without an engine contact gets one when the
     * account's user is running.
     */
    public static synchronized long getThreadId(String recipient, int accountId) {
        SQLiteDatabase db = AccountDatabase.getInstance().getDatabase();
        Cursor cursor = db.query("im_thread", new String[] { "_id", "contact_id" },
                "recipient=? AND account_id=?", new String[] { recipient, String.valueOf(accountId) },
                null, null, null);
        long threadId = -1;
        int contactId = -1;
        try {
            if (cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
                contactId = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }

        if (threadId > 0 && contactId >= 0) {
            return threadId;
        }

        int newContactId = createEngineContact(recipient, accountId);
        ContentValues values = new ContentValues(4);
        values.put("contact_id", newContactId);
        if (threadId > 0) {
            if (newContactId < 0) {
                return threadId;
            }
            db.update("im_thread", values, "_id=?", new String[] { String.valueOf(threadId) });
        } else {
            values.put("recipient", recipient);
            values.put("account_id", accountId);
            values.put("date", System.currentTimeMillis());
            threadId = db.insert("im_thread", null, values);
        }
        appContext.getContentResolver().notifyChange(CONTENT_URI, null);
        return threadId;
    }

    /**
     * Deletes the threads with their messages in the background; the listener hears the result.
     */
    public static void startDelete(final DeleteListener listener, final int token, final Collection<Long> threadIds) {
        final ArrayList<Long> ids = new ArrayList<Long>(threadIds);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = appContext.getContentResolver();
                int count = 0;
                for (Long id : ids) {
                    count += resolver.delete(ContentUris.withAppendedId(MessagingDatabase.ThreadTable.CONTENT_URI, id),
                            null, null);
                    DraftCache.getInstance().updateThread(id, false);
                }
                notifyDeleted(listener, token, count);
            }
        }, "Conversation.startDelete").start();
    }

    /**
     * Deletes every thread and message in the background.
     */
    public static void startDeleteAll(final DeleteListener listener, final int token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = appContext.getContentResolver().delete(MessagingDatabase.ThreadTable.CONTENT_URI, null, null);
                notifyDeleted(listener, token, count);
            }
        }, "Conversation.startDeleteAll").start();
    }

    public long getThreadId() {
        return threadId;
    }

    public int getAccountId() {
        return accountId;
    }

    /**
     * The thread of the current recipients, created when needed.
     */
    public synchronized long ensureThreadId() {
        if (!recipients.isEmpty()) {
            threadId = getThreadId(recipients.asString(), accountId);
        }
        return threadId;
    }

    /**
     * Lets go of the thread, so that the next ensureThreadId looks it up again.
     */
    public synchronized void clearThreadId() {
        DraftCache.getInstance().updateThread(threadId, false);
        threadId = 0;
    }

    /**
     * The number of messages in the thread, drafts left out.
     */
    public int getMessageCount() {
        if (threadId <= 0) {
            return 0;
        }
        Cursor cursor = appContext.getContentResolver().query(
                ContentUris.withAppendedId(MessagingDatabase.ThreadTable.CONTENT_URI, threadId),
                new String[] { "message_count" }, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void setHasDraft(boolean hasDraft) {
        if (threadId > 0) {
            DraftCache.getInstance().updateThread(threadId, hasDraft);
        }
    }

    public boolean hasDraft() {
        return threadId > 0 && DraftCache.getInstance().hasDraft(threadId);
    }

    public Recipients getRecipients() {
        return recipients;
    }

    public void setRecipients(Recipients recipients) {
        this.recipients = recipients;
    }

    @Override
    public String toString() {
        return "[" + recipients + "] (tid " + threadId + ")";
    }

    /**
     * The engine's contact for the recipient in the account's running user, which messages of the
     * thread are sent to; -1 while the account has no running user or the engine refuses.
     */
    private static int createEngineContact(String recipient, int accountId) {
        RegisteredUser user = ValnorelApp.getInstance().core.findInfoByAccountId(accountId);
        if (user == null) {
            return -1;
        }
        try {
            StringBuffer handle = new StringBuffer();
            VoipContext.getInstance().g1(user.getUserId(), recipient, handle, 1000, -1, 1);
            return Integer.parseInt(handle.toString());
        } catch (ServiceException e) {
            Log2.log("Conversation", "No engine contact for " + recipient + ": " + e);
        } catch (NumberFormatException e) {
            Log2.log("Conversation", "Bad engine contact for " + recipient + ": " + e);
        }
        return -1;
    }

    private static void notifyDeleted(final DeleteListener listener, final int token, final int count) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDeleteComplete(token, count);
            }
        });
    }
}
