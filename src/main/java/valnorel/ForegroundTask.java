package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Posted to the main looper when the app comes to the foreground: starts watching the phone's own
 * call state, whose listener needs a looper thread.
 */
public class ForegroundTask implements Runnable {
    private final ValnorelApp app;

    public ForegroundTask(ValnorelApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        ValnorelApp.startPolling(app);
    }
}
