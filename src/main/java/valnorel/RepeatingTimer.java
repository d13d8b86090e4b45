package valnorel;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Runs a task on a fixed period on this handler's thread. Ticks are aligned to start time plus
 * whole intervals, so a late tick skips missed periods instead of drifting or bursting.
 */
public class RepeatingTimer extends Handler {
    private long interval = 0;
    private long lastTickTime = 0;
    private Runnable tickRunnable;
    private Runnable task;
    private boolean running = false;

    /**
     * Runnable that performs a tick.
     */
    class TickRunnable implements Runnable {


        @Override
        public void run() {
                tick();
        }
    }

    /**
     * Creates new repeating timer.
     * 
     * @param task
     *            task to run
     */
    public RepeatingTimer(Runnable task) {
        Preconditions.checkNotNull(task);
        this.task = task;
        this.tickRunnable = new TickRunnable();
    }

    /**
     * Starts the asynchronous timer.
     * 
     * @param interval
     *            interval in milliseconds, must be above 0
     * 
     * @return <code>true</code> if timer started successfully
     */
    public boolean start(long interval) {
        boolean success = false;
        if (interval > 0) {
            // Clears any pending tick first, so a restart never leaves two ticks scheduled.
            cancel();
            this.interval = interval;

            lastTickTime = SystemClock.uptimeMillis();
            running = true;
            // The first tick runs the task at once and schedules the next one an interval later.
            tick();
            success = true;
        }
        return success;
    }

    /**
     * Cancels the timer.
     */
    public void cancel() {
        removeCallbacks(tickRunnable);
        running = false;
    }

    /**
     * Handles the tick and asynchronously schedules the next tick.
     */
    private void tick() {
        if (running) {
            long now = SystemClock.uptimeMillis();
            long nextTick = lastTickTime + interval;
            // Skips periods that have already passed. With interval 100, last tick 1000 and now
            // 1250, nextTick goes 1100, 1200, 1300. The task next runs at 1300, once.
            while (now >= nextTick) {
                nextTick += interval;
            }
            // The next tick is queued before the task runs, so cancel() called from inside the
            // task still removes it.
            postAtTime(tickRunnable, nextTick);
            lastTickTime = nextTick;
            task.run();
        }
    }
}
