/*
 * Receives notification action broadcasts and forwards each one, matched by its exact action
 * string, to an InCallPresenter method along with the receiving context. For example, the answer,
 * decline and hang-up actions call answerCall, declineCall and endCall, and any action not listed
 * has no effect.
 */
package com.valnorel.android.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnorel.InCallPresenter;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * A public no-argument constructor lets the system create the receiver.
     */
    public NotificationBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL":
                InCallPresenter.getInstance().answerCall(context);
                break;
            case "com.valnorel.android.incallui.ACTION_DECLINE_INCOMING_CALL":
                InCallPresenter.getInstance().declineCall(context);
                break;
            case "com.valnorel.android.incallui.ACTION_HANG_UP_ONGOING_CALL":
                InCallPresenter.getInstance().endCall(context);
                break;
            case "com.valnorel.android.incallui.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST":
                InCallPresenter.getInstance().holdCall(context);
                break;
            case "com.valnorel.android.incallui.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST":
                InCallPresenter.getInstance().unholdCall(context);
                break;
        }
    }
}
