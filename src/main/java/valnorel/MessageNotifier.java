/*
 * Builds the message notifications from the messaging provider. updateThread reads unread inbox
 * rows and refreshBadge reads unread rows of one type. Each posts one notification under its own
 * fixed id, which replaces the earlier one, or cancels that notification when no rows remain. Both
 * use createBuilder, which registers the messages channel on Android O and later, and
 * createContentIntent. The notification opens the conversation when all rows share one thread, and
 * the main screen otherwise. Toasts are posted to the main looper, so they appear whatever thread
 * the caller is on.
 */
package valnorel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Owns the message notifications: unread incoming messages, messages that failed to go out, and
 * the short notices when a message was sent or delivered.
 */
public class MessageNotifier {
    /**
     * AppUtils.exitApp cancels both ids.
     */
    private static final int NEW_MESSAGE_NOTIFICATION_ID = 123;
    private static final int FAILED_MESSAGE_NOTIFICATION_ID = 789;
    private static final String CHANNEL_ID = "messages";

    /**
     * The order matters: the code reads index 0 as the thread id, 1 as the address and 2 as the
     * body.
     */
    private static final String[] UNREAD_PROJECTION = { "thread_id", "address", "message" };

    private MessageNotifier() {
    }

    /**
     * Refreshes the notification of unread incoming messages. newMsgThreadId is the thread of a
     * message just received, which alerts the user; any other value (-1 after boot, -2 after a
     * status change) refreshes silently. isStatusMessage: a sent message was delivered.
     */
    public static void updateThread(Context context, long newMsgThreadId, boolean isStatusMessage) {
        if (isStatusMessage) {
            showToast(context, R.string.delivery_toast_body);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only unread inbox rows are returned, newest first, so the first row gives the sender and
        // body of the latest message.
        Cursor cursor = context.getContentResolver().query(MessagingDatabase.ConversationTable.InboxTable.CONTENT_URI,
                UNREAD_PROJECTION, "read=0", null, "date DESC");
        // When the provider cannot be queried, the notification already shown is left as it is.
        if (cursor == null) {
            return;
        }

        int count;
        long newestThreadId;
        String newestAddress;
        String newestBody;
        Set<Long> threads = new HashSet<Long>();
        List<String> senders = new ArrayList<String>();
        try {
            // Taken before iterating, this counts messages, not threads; it drives both the title
            // text and the badge number.
            count = cursor.getCount();
            // No unread rows, for example after every message was read, so the notification is
            // removed.
            if (!cursor.moveToFirst()) {
                manager.cancel(NEW_MESSAGE_NOTIFICATION_ID);
                return;
            }
            newestThreadId = cursor.getLong(0);
            newestAddress = cursor.getString(1);
            newestBody = cursor.getString(2);
            do {
                // HashSet.add returns false for a thread already seen, so each thread adds one
                // sender name, newest first; rows from threads 7, 7 and 9 give the names for 7 and
                // 9.
                if (threads.add(cursor.getLong(0))) {
                    senders.add(ContactResolver.lookupContact(cursor.getString(1), true).getName());
                }
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        // Looked up again because the loop only kept names per thread, and this is the newest
        // message's sender.
        String sender = ContactResolver.lookupContact(newestAddress, true).getName();
        String title;
        String text;
        // For one message: sender and body. For three messages all in thread 7: sender and the
        // count text. For three messages across threads 7 and 9: the count text as title and the
        // two names joined with ", ".
        if (count == 1) {
            title = sender;
            text = newestBody;
        } else if (threads.size() == 1) {
            title = sender;
            text = context.getString(R.string.message_count_notification, count);
        } else {
            title = context.getString(R.string.message_count_notification, count);
            text = TextUtils.join(", ", senders);
        }

        Intent intent = threads.size() == 1
                ? ComposeMessageActivity.createThreadIntent(context, newestThreadId)
                : AppUtils.createMainIntent(context);
        NotificationCompat.Builder builder = createBuilder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(createContentIntent(context, NEW_MESSAGE_NOTIFICATION_ID, intent));
        // Only a positive thread id alerts, so -1 and -2 refresh silently, and a delivery status
        // never alerts even with a positive id.
        boolean alert = newMsgThreadId > 0 && !isStatusMessage;
        if (alert) {
            builder.setTicker(sender + ": " + newestBody).setDefaults(Notification.DEFAULT_ALL);
        } else {
            // With setOnlyAlertOnce, updating a notification that is already shown makes no new
            // sound or vibration.
            builder.setOnlyAlertOnce(true);
        }
        manager.notify(NEW_MESSAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Refreshes the notification of failed outgoing messages not seen yet; isNew alerts the user
     * to a failure that just happened.
     */
    public static void refreshBadge(Context context, boolean isNew) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the thread ids are needed; the row count and the distinct threads decide the texts
        // and the target.
        Cursor cursor = context.getContentResolver().query(MessagingDatabase.ConversationTable.CONTENT_URI,
                new String[] { "thread_id" }, "type=5 AND read=0", null, null);
        if (cursor == null) {
            return;
        }

        int count;
        Set<Long> threads = new HashSet<Long>();
        try {
            count = cursor.getCount();
            // A fresh cursor sits before the first row, so moveToNext visits every row, starting
            // with the first.
            while (cursor.moveToNext()) {
                threads.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        if (count == 0) {
            manager.cancel(FAILED_MESSAGE_NOTIFICATION_ID);
            return;
        }

        String title;
        String text;
        if (count == 1) {
            title = context.getString(R.string.message_send_failed_title);
            text = context.getString(R.string.message_failed_body);
        } else {
            title = context.getString(R.string.notification_failed_multiple_title);
            text = context.getString(R.string.notification_failed_multiple, count);
        }

        // When the set holds one thread, iterator().next() is that thread.
        Intent intent = threads.size() == 1
                ? ComposeMessageActivity.createThreadIntent(context, threads.iterator().next())
                : AppUtils.createMainIntent(context);
        NotificationCompat.Builder builder = createBuilder(context)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(createContentIntent(context, FAILED_MESSAGE_NOTIFICATION_ID, intent));
        if (isNew) {
            builder.setTicker(title).setDefaults(Notification.DEFAULT_ALL);
        } else {
            builder.setOnlyAlertOnce(true);
        }
        manager.notify(FAILED_MESSAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Tells the user that a message went out.
     */
    public static void notifySent(Context context) {
        showToast(context, R.string.message_sent);
    }

    /**
     * The thread of a stored message (conversations/msgId/#), or -1 when it is not found.
     */
    public static long threadIdOf(Context context, Uri msgUri) {
        Cursor cursor = context.getContentResolver().query(msgUri, new String[] { "thread_id" }, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // moveToFirst is false when the URI matched no row, which gives the documented -1.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private static NotificationCompat.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; on versions before O the compat builder ignores
            // the channel id.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.conversations_tab_fragment_name),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    /**
     * Each notification has its own request code, so one does not take over the other's intent.
     */
    private static PendingIntent createContentIntent(Context context, int notificationId, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT makes a later call with the
            // same request code replace the extras of the pending intent already issued.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, notificationId, intent, flags);
    }

    /**
     * Callers run on worker threads, so the toast is shown from the main looper.
     */
    private static void showToast(final Context context, final int messageId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context keeps the queued toast from holding on to a short-lived
                // caller context.
                Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
