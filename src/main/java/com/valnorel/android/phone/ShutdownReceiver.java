/*
 * On any broadcast it receives, exits the app, but only when the app is currently running.
 */
package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnorel.AppUtils;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.isValnorelRunning()) {
            AppUtils.exitApp();
        }
    }
}
