package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Posted to the main looper when the app goes to the background: stops watching the phone's own
 * call state.
 */
public class BackgroundTask implements Runnable {
    private final ValnorelApp app;

    public BackgroundTask(ValnorelApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        ValnorelApp.stopPolling(app);
    }
}
