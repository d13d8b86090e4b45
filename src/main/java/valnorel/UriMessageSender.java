/*
 * Sends a message that already exists at a given URI instead of writing new rows. The constructor
 * reads contact_id from the thread row for subscriptionId into threadId. send moves the row to box
 * 4 and builds broadcast PendingIntents carrying the message URI for the sent and status results.
 * It then hands threadId, the body and both intents to VoipContext.sendSipMessage. Passing null
 * destinations to the superclass leaves destCount at 0, and the inherited sendMessages path is not
 * used because send is overridden.
 */
package valnorel;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.valnorel.android.msg.transaction.SipMessageReceiver;
import com.valnorel.android.msg.transaction.SipMessageStatusReceiver;

public class UriMessageSender extends MultiRecipientSender {

    /**
     * Only one column is projected, so it is read at index 0.
     */
    private static final String[] PROJECTION = {
            "contact_id"
    };

    private Uri mUri;
    /**
     * Stays 0 when the query returns null or no rows.
     */
    private int threadId;

    public UriMessageSender(Context context, String text, long subscriptionId, Uri uri) {
        super(context, null, text, subscriptionId);
        mUri = uri;
        queryThreadId(context, subscriptionId);
    }

    @Override
    public void send() throws CallStateException {
        // Only the body is checked; destinations play no part here.
        if (body == null) {
            throw new CallStateException("Null message body or have multiple destinations.");
        }

        // move the message into the outbox (box 4)
        boolean messageUriInDatabase = MessagingDatabase.ConversationTable.updateMessageType(mContext, mUri, 4, 0);
        // If the row cannot be moved, the send stops here and no PendingIntent or SIP message is
        // created.
        if (!messageUriInDatabase) {
            throw new CallStateException("SmsMessageSender.sendMessage: couldn't move message to " + "outbox: " + mUri);
        }

        // Both URIs are built from mUri unchanged, so each receiver gets the message URI as the
        // intent data.
        Uri sentUri = mUri.buildUpon().build();
        Uri deliveredUri = mUri.buildUpon().build();

        PendingIntent messageStatusPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent("com.valnorel.android.msg.transaction.SipMessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
                        deliveredUri, mContext, SipMessageStatusReceiver.class), 0);

        Intent msgSent = new Intent("com.valnorel.android.msg.transaction.MESSAGE_SENT", sentUri, mContext,
                SipMessageReceiver.class);

        // Request code 1 differs from the 0 used for the status intent above.
        PendingIntent messageSentPendingIntent = PendingIntent.getBroadcast(mContext, 1, msgSent, 0);

        VoipContext.getInstance().sendSipMessage(threadId, body, messageSentPendingIntent, messageStatusPendingIntent);
    }

    private void queryThreadId(Context context, long subscriptionId) {
        // subscriptionId is appended as the row id of ThreadTable.CONTENT_URI.
        Cursor query = context.getContentResolver().query(
                ContentUris.withAppendedId(MessagingDatabase.ThreadTable.CONTENT_URI, subscriptionId),
                PROJECTION, null, null, null);
        if (query != null) {
            try {
                // If several rows match, the value from the last one is kept.
                if (query.moveToLast()) {
                    threadId = query.getInt(0);
                }
            } finally {
                query.close();
            }
        }
    }
}
