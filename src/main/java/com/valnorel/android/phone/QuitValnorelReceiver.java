/*
 * Routes the START_QUIT_VALNOREL and STOP_QUIT_VALNOREL actions to the quit manager, starting its
 * quit thread or stopping it. Any other action does nothing.
 */
package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnorel.QuitValnorelManager;

public class QuitValnorelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        QuitValnorelManager quitManager = QuitValnorelManager.getInstance();

        if (action.equals("com.valnorel.android.phone.START_QUIT_VALNOREL")) {
            quitManager.startQuitThread(context);
        }

        if (action.equals("com.valnorel.android.phone.STOP_QUIT_VALNOREL")) {
            quitManager.stop();
        }
    }
}
