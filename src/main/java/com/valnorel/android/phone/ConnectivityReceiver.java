/*
 * Forwards every broadcast it receives, unchanged, to the call manager's network-change handler,
 * with no filtering by action.
 */
package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    private ValnorelApp app = ValnorelApp.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        app.callManager.onNetworkChange(intent);
    }
}
