package com.valnorel.android.msg.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delivery status of a sent message (the status PendingIntent that UriMessageSender
 * hands to the engine) and passes it, with the message URI and the status extras, to
 * {@link SipMessageStatusService}.
 */
public class SipMessageStatusReceiver extends BroadcastReceiver {
    private static final String MESSAGE_STATUS_RECEIVED =
            "com.valnorel.android.msg.transaction.SipMessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MESSAGE_STATUS_RECEIVED.equals(intent.getAction())) {
            intent.setClass(context, SipMessageStatusService.class);
            context.startService(intent);
        }
    }
}
