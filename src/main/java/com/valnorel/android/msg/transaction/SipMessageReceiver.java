package com.valnorel.android.msg.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.valnorel.android.phone.ValnorelApp;

import valnorel.Log2;

/**
 * Forwards received broadcasts to {@link SipMessageReceiverService} while holding a wake lock.
 */
public class SipMessageReceiver extends BroadcastReceiver {
    private static final boolean debug = ValnorelApp.getDebugLevel() >= 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (debug) {
            Log2.print("SipMessageReceiver", " - onReceive");
        }
        // Android hands each receiver its own copy of the broadcast; the sender's intent stays as sent.
        intent = new Intent(intent);
        intent.setClass(context, SipMessageReceiverService.class);
        // The broadcast's result code travels with the intent. The service treats 1 as a
        // successful send and any other value, including a missing one, as a failure.
        intent.putExtra("result", getResultCode());
        startWakefulService(context, intent);
    }

    static final Object lock = new Object();
    static PowerManager.WakeLock wakeLock = null;

    /**
     * Start the service to process the current event notifications, acquiring
     * the wake lock before returning to ensure that the service will run.
     */
    public static void startWakefulService(Context context, Intent intent) {
        synchronized(lock) {
            if(wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                          "StartingAlertService");
                // The lock is not reference counted, so a single release frees it no matter how
                // many events acquired it in the meantime.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            context.startService(intent);
        }
    }

    /**
     * Called back by the service when it has finished processing notifications,
     * releasing the wake lock if the service is now stopping.
     */
    public static void finishWakefulService(Service service, int startId) {
        synchronized(lock) {
            if(wakeLock != null) {
                // The lock is released only when stopSelfResult accepts startId as the latest
                // start. A start that arrives meanwhile keeps the device awake until its own
                // finish call.
                if(service.stopSelfResult(startId)) {
                    wakeLock.release();
                }
            }
        }
    }
}
