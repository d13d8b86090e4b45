package valnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Battery updates for IdleFinishScheduler: on battery the idle timeout runs again, while plugged in
 * it is cancelled so the activity stays open.
 */
class BatteryStateReceiver extends BroadcastReceiver {
    private final IdleFinishScheduler scheduler;

    BatteryStateReceiver(IdleFinishScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            boolean onBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0;
            if (onBattery) {
                scheduler.rescheduleTimeout();
            } else {
                scheduler.cancel();
            }
        }
    }
}
