/*
 * Finishes an activity once 300 seconds pass without rescheduleTimeout being called, by scheduling
 * a FinishActivityTask on a single-thread executor. Each reschedule cancels the pending countdown
 * and starts a new one. The activity must call onResume and onPause from its own lifecycle, which
 * register and unregister a battery-state receiver and start or stop the countdown, and call
 * shutdown when it is done.
 */
package valnorel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class IdleFinishScheduler {
    private final Activity activity;
    private final BroadcastReceiver batteryReceiver = new BatteryStateReceiver(this);
    private ScheduledFuture<?> timeoutFuture = null;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new SchedulerThreadFactory());

    public IdleFinishScheduler(Activity activity) {
        this.activity = activity;
        // The countdown starts at construction, before any onResume call.
        rescheduleTimeout();
    }

    public void onPause() {
        cancel();
        this.activity.unregisterReceiver(this.batteryReceiver);
    }

    public void onResume() {
        this.activity.registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        rescheduleTimeout();
    }

    public void rescheduleTimeout() {
        cancel();
        if (!this.scheduler.isShutdown()) {
            try {
                // A rejection from a concurrent shutdown is ignored, leaving no countdown pending.
                this.timeoutFuture = this.scheduler.schedule(new FinishActivityTask(this.activity), 300L, TimeUnit.SECONDS);
            } catch (RejectedExecutionException unused) {
            }
        }
    }

    public void shutdown() {
        cancel();
        // After this, rescheduleTimeout schedules nothing.
        this.scheduler.shutdown();
    }

    final void cancel() {
        ScheduledFuture<?> scheduledFuture = this.timeoutFuture;
        if (scheduledFuture != null) {
            // Interrupts the task if it is already running; the field is cleared so a second
            // cancel does nothing.
            scheduledFuture.cancel(true);
            this.timeoutFuture = null;
        }
    }
}
