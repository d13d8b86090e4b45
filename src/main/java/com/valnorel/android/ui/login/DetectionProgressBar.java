/*
 * Advances a progress bar one step per second on a background thread for a chosen number of
 * seconds. The thread increments a counter under lock and posts ProgressUpdater, which copies the
 * counter into the bar on the UI thread. stop() drops a pending update and zeroes the counter. For
 * startDetection(30), the maximum becomes 30 and the bar fills after about 30 seconds.
 */
package com.valnorel.android.ui.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class DetectionProgressBar extends ProgressBar {

    private ProgressTimer progressTimer;
    private int durationSeconds;
    private int progress;
    private final Object lock = new Object();

    public DetectionProgressBar(Context context) {
        super(context);
        init();
    }

    public DetectionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetectionProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void startDetection(int durationSeconds) {
        this.durationSeconds = durationSeconds;
        setMax(durationSeconds);
        progressTimer.start();
    }

    public void stop() {
        progressTimer.stop();
    }

    private void init() {
        progressTimer = new ProgressTimer();
        setProgress(0);
        // Placeholder maximum until startDetection replaces it with the duration.
        setMax(52);
    }

    private class ProgressTimer implements Runnable {
        /**
         * volatile, so a stop() called on the UI thread is seen by the worker after its current
         * sleep.
         */
        private volatile boolean running;
        private Thread thread;
        private final Runnable progressUpdater = new ProgressUpdater();

        @Override
        public void run() {
            running = true;
            for (int i = 0; i < durationSeconds; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread with no further update and no reset.
                    return;
                }
                // Checked after the sleep, so a stop() during it prevents one more increment and
                // post; stop() does not interrupt the sleep.
                if (!running) {
                    break;
                }
                synchronized (lock) {
                    progress++;
                }
                post(progressUpdater);
            }
        }

        void start() {
            // Does nothing while a thread is recorded; stop() clears it so detection can start
            // again, as it does here for a thread whose run has ended.
            if (thread != null && !thread.isAlive()) {
                stop();
            }
            if (thread == null && !running) {
                thread = new Thread(this);
                thread.start();
            }
        }

        void stop() {
            if (running && thread != null) {
                running = false;
                thread = null;
                // Removes an update that was posted but has not yet run.
                removeCallbacks(progressUpdater);
                synchronized (lock) {
                    progress = 0;
                }
            }
        }
    }

    private class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            synchronized (lock) {
                setProgress(progress);
            }
        }
    }
}
