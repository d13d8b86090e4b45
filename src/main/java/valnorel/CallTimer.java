/*
 * Records wall-clock time and SystemClock.elapsedRealtime once, on the first initialize; later
 * calls change nothing. Both getters return 0 until initialize runs.
 */
package valnorel;

import android.os.SystemClock;

public class CallTimer {
    private boolean initialized = false;

    private long time = 0, elapsedRealtimeBase = 0;

    public void initialize() {
        if (!initialized) {
            time = System.currentTimeMillis();
            elapsedRealtimeBase = SystemClock.elapsedRealtime();
            initialized = true;
        }
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtime() {
        return elapsedRealtimeBase;
    }
}
