/*
 * Stores one text as a queued row for each destination in the messages provider, then sends a
 * single SEND_MESSAGE broadcast to SipMessageReceiver. The constructor copies the destination
 * array and fixes the timestamp, so every row written by one send shares the same time.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;

import com.valnorel.android.msg.transaction.SipMessageReceiver;

public class MultiRecipientSender implements MessageSender {

    /**
     * Static and built lazily on the first send, so every instance reuses the intent created with
     * the first instance's context.
     */
    private static Intent sendIntent;

    protected final Context mContext;
    protected long timestamp;
    protected final long subscriptionId;
    protected final String body;
    protected final int destCount;
    private final String[] destinations;

    public MultiRecipientSender(Context context, String[] destinations, String text, long subscriptionId) {
        this.mContext = context;
        this.body = text;
        // A null array leaves destCount at 0, which makes sendMessages throw.
        if (destinations != null) {
            this.destCount = destinations.length;
            this.destinations = new String[destCount];
            System.arraycopy(destinations, 0, this.destinations, 0, destCount);
        } else {
            this.destCount = 0;
            this.destinations = null;
        }
        timestamp = System.currentTimeMillis();
        this.subscriptionId = subscriptionId;
    }

    @Override
    public void send() throws CallStateException {
        sendMessages();
    }

    private void sendMessages() throws CallStateException {
        // Throws before writing any row if the body is null or the array was null or empty.
        if (body == null || destCount == 0)
            throw new CallStateException("Null message body or dest.");

        for (int i = 0; i < destCount; i++) {
            // Each destination gets its own row in queuedUri with the same body, timestamp and
            // subscriptionId.
            MessagingDatabase.ConversationTable.addMessageToUri(mContext.getContentResolver(),
                    MessagingDatabase.ConversationTable.queuedUri,
                    destinations[i], body, timestamp, true, subscriptionId);
        }

        if (sendIntent == null) {
            sendIntent = new Intent("com.valnorel.android.msg.transaction.SEND_MESSAGE", null, mContext,
                    SipMessageReceiver.class);
        }

        // One broadcast is sent per call, however many rows were written.
        mContext.sendBroadcast(sendIntent);
    }

}
