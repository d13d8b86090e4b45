/*
 * Holds a wake lock while calls exist: any state other than 1 acquires it, state 1 releases it,
 * and every per-call update from onCallAdded acquires it too. The isHeld checks keep at most one
 * acquire outstanding, since the presenter also reports unchanged states.
 */
package valnorel;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockController implements InCallPresenter.CallStateListener, InCallPresenter.CallListener {

    private final PowerManager.WakeLock wakeLock;
    private final String TAG = "InCallWakeLock";

    public WakeLockController(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(536870912 | PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    @Override
    public void onCallListChanged(int oldState, int newState, CallManager calls) {
        if (newState == 1) {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }

        } else if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }

    }

    @Override
    public void onCallUpdated(int oldState, int newState, Call call) {
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }

    }
}
