package com.valnorel.android.incallui;

import android.app.IntentService;
import android.content.Intent;

import valnorel.InCallPresenter;

/**
 * Started when the missed-call notification is swiped away (action
 * com.valnorel.android.intent.CLEAR_MISSED_CALLS): resets the missed-call count, so the next
 * missed call starts a fresh notification.
 */
public class ClearMissedCallsService extends IntentService {

    public static final String ACTION_CLEAR_MISSED_CALLS =
            "com.valnorel.android.intent.CLEAR_MISSED_CALLS";

    public ClearMissedCallsService() {
        super("ClearMissedCallsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_CLEAR_MISSED_CALLS.equals(intent.getAction())) {
            InCallPresenter.getInstance().dismissMissedCalls();
        }
    }
}
