package com.valnorel.android.msg.transaction;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.voxsun.www.R;
import com.valnorel.android.context.database.ValnorelContentProvider;
import com.valnorel.android.phone.ValnorelApp;

import java.util.Calendar;
import java.util.GregorianCalendar;

import valnorel.AccountRegistry;
import valnorel.Account;
import valnorel.CallStateException;
import valnorel.ContactResolver;
import valnorel.Conversation;
import valnorel.MessageNotifier;
import valnorel.MessagingDatabase;
import valnorel.MultiRecipientSender;
import valnorel.UriMessageSender;
import valnorel.Log2;
import valnorel.SessionRegistry;
import valnorel.RegisteredUser;

/**
 * Handles sent, received and boot-completed message events on a background thread.
 */
public class SipMessageReceiverService extends Service {
    private boolean sendSucceeded;
    private Looper looper;
    private MessageHandler handler;

    private static final String[] QUERY_PROJECTION = {
        "_id",
        "thread_id",
        "message",
        "address",
    };

    /**
     * Handles started intents one at a time, in arrival order, on the background looper created in
     * onCreate.
     */
    final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // arg1 carries the startId from onStartCommand. Passing it to finishWakefulService
            // means the service stops only once its most recent start has been handled.
            int serviceId = message.arg1;
            Intent intent = (Intent) message.obj;

            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    // A missing error extra counts as 0.
                    int error = intent.getIntExtra("SipMessageReceiverService.EXTRA_SIP_MESSAGE_ERROR_CODE", 0);

                    if ("com.valnorel.android.msg.transaction.MESSAGE_SENT".equals(intent.getAction())) {
                        handleSipMessageSent(intent, error);

                    } else if ("com.valnorel.android.msg.transaction.SIP_MESSAGE_RECEIVED".equals(action)) {
                        handleSipMessageReceived(intent, error);

                    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                        handleBootCompleted();

                    } else if ("com.valnorel.android.msg.transaction.SEND_MESSAGE".equals(action)) {
                        retryQueuedMessages();
                    }
                }
            }

            // NOTE: We MUST not call stopSelf() directly, since we need to
            // make sure the wake lock acquired by SipMessageReceiver is released.
            SipMessageReceiver.finishWakefulService(SipMessageReceiverService.this, serviceId);
        }
    }

    @Override
    public void onCreate() {
        // Intents are handled on a separate thread so that a slow one
        // does not hold up the UI thread.
        HandlerThread thread = new HandlerThread(
                "SipMessageReceiverService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new MessageHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;

        handler.sendMessage(msg);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the background thread and drops any intents still waiting in
        // its queue.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends only the oldest queued message ("date ASC"). The next one goes out when this one's
     * MESSAGE_SENT event reaches handleSipMessageSent. If send throws, the message is marked
     * failed with error 1 and nothing further is sent from here.
     */
    public synchronized void sendFirstQueuedMessage() {
        Uri uri = MessagingDatabase.ConversationTable.queuedUri;
        ContentResolver resolver = getContentResolver();

        Cursor c = resolver.query(uri, QUERY_PROJECTION, null, null, "date ASC");

        try {
            if (c != null && c.moveToFirst()) {
                // Column indexes follow QUERY_PROJECTION: 0 is _id, 1 is thread_id, 2 is message,
                // 3 is address.
                String text = c.getString(2);
                int threadId = c.getInt(1);
                int msgId = c.getInt(0);

                uri = MessagingDatabase.ConversationTable.CONTENT_URI;
                // For example, msgId 42 gives CONTENT_URI/msgId/42, where "msgId" is a literal
                // path segment.
                uri = uri.buildUpon().appendPath("msgId").appendPath(String.valueOf(msgId)).build();

                // The row goes to the engine contact of its own address, kept by that address's
                // thread in the account of the row's thread (the row's thread itself when it has
                // one recipient).
                long contactThreadId = Conversation.getThreadId(c.getString(3),
                        Conversation.get(threadId).getAccountId());
                MultiRecipientSender sender = new UriMessageSender(this, text, contactThreadId, uri);

                try {
                    sender.send();
                    // While this is true, retryQueuedMessages starts no further send.
                    // handleSipMessageSent clears it when the result comes back.
                    sendSucceeded = true;
                } catch (CallStateException e) {
                    Log2.print("SipMessageReceiverService",
                            "sendFirstQueuedMessage: failed to send message " + uri + ", caught e=" + e);

                    sendSucceeded = false;
                    markMessageFailed(uri, 1);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Starts a send only when no earlier send is still waiting for its result.
     */
    private void retryQueuedMessages() {
        if (!sendSucceeded) {
            sendFirstQueuedMessage();
        }
    }

    private void markMessageFailed(Uri uri, int error) {
        // Type 5 plus an error code is the same marking that markPendingAsFailed applies to the
        // outbox at boot.
        MessagingDatabase.ConversationTable.updateMessageType(this, uri, 5, error);

        // Update the notification for failed messages.
        MessageNotifier.refreshBadge(getApplicationContext(), true);
    }

    /**
     * Update the entry in the database informing that this message was actually sent successfully or not,
     * then send the next queued message.
     * @param intent The intent containing the uri with the message in the database.
     * @param error The error code stored with the message.
     */
    private void handleSipMessageSent(Intent intent, int error) {
        Uri uri = intent.getData();

        // Cleared before the next queued send, which sets it again if it actually sends something.
        sendSucceeded = false;

        // On success (result 1, as SipMessageReceiver put it on this very intent; a missing one
        // counts as a failed send) the message moves to type 2. In both branches the queue
        // advances, so one failed message does not hold back the ones behind it.
        if (intent.getIntExtra("result", 0) == 1) {
            if (!MessagingDatabase.ConversationTable.updateMessageType(this, uri, 2, error)) {
                Log2.print("SipMessageReceiverService",
                        "handleSipMessageSent: failed to move message " + uri + " to sent folder");
            }

            sendFirstQueuedMessage();

            MessageNotifier.notifySent(this);
        } else {
            markMessageFailed(uri, error);
            sendFirstQueuedMessage();
        }
    }

    public static class MessageStoreException extends Exception {
        public MessageStoreException(String msg) {
            super(msg);
        }
    }

    static class AccountNotFoundException extends Exception {
        private AccountNotFoundException() {
        }
    }

    private void handleSipMessageReceived(Intent intent, int error) {
        // A missing message extra is ignored. A store failure is only logged, and no notification
        // or broadcast follows.
        SipMessage msg = intent.getParcelableExtra("message");

        if (msg != null) {
            Uri uri = null;

            try {
                uri = storeReceivedMessage(this, msg, error);
            } catch (MessageStoreException e) {
                Log2.print("SipMessageReceiverService", "Message cannot be stored (received) e=" + e);
            }

            if (uri != null) {
                long threadId = MessageNotifier.threadIdOf(this, uri);

                ValnorelApp valnorelApp = ValnorelApp.getInstance();
                if (!valnorelApp.getActiveCallIds().contains(threadId)) {
                    // Track the thread and notify the tabs UI only once per thread.
                    valnorelApp.getActiveCallIds().add(threadId);

                    Intent update = new Intent("com.valnorel.android.ui.ValnorelTab.MISSED_MSG_UPDATE");
                    valnorelApp.sendBroadcast(update);
                }
                MessageNotifier.updateThread(this, threadId, false);
            }
        }
    }

    /**
     * Stores an incoming sip message into the inbox.
     * @param context The context
     * @param msg The message to be stored
     * @param error The error, if one occurred (otherwise 0).
     * @return the Uri of this message.
     * @throws MessageStoreException if no address or account could be found for the message.
     */
    private Uri storeReceivedMessage(Context context, SipMessage msg, int error)
            throws MessageStoreException {
        // An empty address is replaced by a placeholder, which is also written back as the stored
        // address. A non-empty address is resolved to the contact's number when a contact matches;
        // otherwise it stays as received.
        ContentValues values = buildContentValues(msg);

        values.put("error_code", error);
        values.put("message", msg.body);
        values.put("snippet",
                MessagingDatabase.ConversationTable.truncateSnippet(msg.body));
        values.put("status", 0);

        String receiver = values.getAsString("address");

        if (!TextUtils.isEmpty(receiver)) {
            ContactResolver contactResolver = ContactResolver.resolve(receiver, true);

            if (contactResolver != null) {
                receiver = contactResolver.getNumber();
            }
        } else {
            receiver = getString(R.string.unknown_sender);

            // Store the placeholder as the address.
            values.put("address", receiver);
        }

        // This can only be null when a contact was found for the address but reported no number.
        if (receiver == null) {
            throw new MessageStoreException("No way to stora a received message without contact address");
        }

        long threadId = resolveThreadId(context, msg.accountId, receiver);
        values.put("thread_id", threadId);

        return context.getContentResolver().insert(
                MessagingDatabase.ConversationTable.InboxTable.CONTENT_URI, values);
    }

    private ContentValues buildContentValues(SipMessage msg) {
        ContentValues values = new ContentValues();

        // Store the other party's address.
        values.put("address", msg.address);

        // Both dates are set to the time of receipt.
        Calendar mCalendar = new GregorianCalendar();
        long time = System.currentTimeMillis();
        mCalendar.setTimeInMillis(time);
        values.put("date", time);
        values.put("date_sent", time);

        // Set the read status of this message.
        values.put("read", 0);
        // The user has not seen this message yet.
        values.put("seen", 0);

        return values;
    }

    /**
     * Lookup order: a known user id gives its registered account. If the id is -1 or unknown, the
     * account of the single thread with this recipient is used. Failing that, the active account
     * is used, and with none a MessageStoreException is thrown.
     */
    private long resolveThreadId(Context context, int accountId, String receiver)
            throws MessageStoreException {
        ValnorelApp valnorelApp = ValnorelApp.getInstance();
        AccountRegistry accountRegistry = valnorelApp.core;

        /*
         * Without a user id, or when the user is unknown, the account is looked up
         * by the thread recipient, falling back to the default account.
         */

        int ourAccountId;

        // -1 means the message carried no user id.
        if (accountId == -1) {
            try {
                ourAccountId = findAccountIdByRecipient(context, receiver);
            } catch (AccountNotFoundException ex) {
                ourAccountId = getDefaultAccountId(accountRegistry);
            }
        } else {
            RegisteredUser ru = ValnorelApp.getInstance().core.findInfoByUserId(accountId);

            if (ru != null) {
                ourAccountId = ru.getAccountId();
            } else {
                try {
                    ourAccountId = findAccountIdByRecipient(context, receiver);
                } catch (AccountNotFoundException ex) {
                    ourAccountId = getDefaultAccountId(accountRegistry);
                }
            }
        }

        return Conversation.getThreadId(receiver, ourAccountId);
    }

    private int getDefaultAccountId(SessionRegistry accountRegistry)
            throws MessageStoreException {
        Account account = accountRegistry.getActiveAccount();

        if (account == null) {
            throw new MessageStoreException(
                    "Message received with INVALID_USER_ID and there is no default account");
        }

        return account.getRegisteredUser().getAccountId();
    }

    private int findAccountIdByRecipient(Context context, String receiver)
            throws AccountNotFoundException {
        Uri uri = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "threads/simple");

        Cursor cursor = context.getContentResolver().query(uri,
                new String[] {
                    "account_id"
                },
                "recipient=?",
                new String[] {
                    receiver
                },
                null);

        // Each failure below, including a null cursor, leads the caller to fall back to the active
        // account.
        if (cursor == null) {
            throw new AccountNotFoundException();
        }

        // Exactly one thread must match. Zero or several threads for this recipient give no single
        // account.
        if (cursor.getCount() != 1) {
            cursor.close();
            throw new AccountNotFoundException();
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new AccountNotFoundException();
        }

        int accountId = cursor.getInt(0);
        cursor.close();

        return accountId;
    }

    private void handleBootCompleted() {
        // Nothing sent before the boot is still pending, so every outbox message is marked failed.
        // The badge is refreshed only if at least one row changed.
        boolean failedMessages = markPendingAsFailed() > 0;

        if (failedMessages) {
            MessageNotifier.refreshBadge(getApplicationContext(), true);
        }

        // The queue is restarted after boot, since no MESSAGE_SENT event will arrive for anything
        // sent earlier.
        sendFirstQueuedMessage();
        MessageNotifier.updateThread(this, -1L, false);
    }

    /**
     * Marks all messages in the outbox as failed and unread.
     * @return number of failed messages on boot.
     */
    private int markPendingAsFailed() {
        // Type 5 and error 1 match the failure marking of markMessageFailed. read 0 marks the
        // failed messages unread.
        ContentValues values = new ContentValues(3);

        values.put("type", 5);
        values.put("error_code", 1);
        values.put("read", 0);

        ContentResolver resolver = getContentResolver();

        return resolver.update(MessagingDatabase.ConversationTable.OutboxTable.CONTENT_URI,
                values, null, null);
    }
}
