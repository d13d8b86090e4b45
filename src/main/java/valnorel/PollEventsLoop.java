package valnorel;

/**
 * A periodic loop that polls for events every {@link #pollIntervalMs}
 * milliseconds.
 */
public class PollEventsLoop implements Runnable {

    /**
     * The poller.
     */
    private final VoipContext poller;

    /**
     * The polling interval in milliseconds.
     */
    private final long pollIntervalMs = 200;

    /**
     * An indication whether this runnable should continue.
     */
    private volatile boolean running = false;

    /**
     * The thread executing this runnable.
     */
    private Thread thread;

    /**
     * The constructor.
     *
     * @param poller The poller.
     */
    public PollEventsLoop(VoipContext poller) {
        this.poller = poller;
        // Set here so the thread sees running as true on its first check; start() only launches
        // the thread.
        this.running = true;
        this.thread = new Thread(this, "PollEventsThread");
    }

    /**
     * Starts this loop.
     */
    public void start() {
        thread.start();
    }

    /**
     * Stops this loop.
     */
    public void stop() {
        running = false;
        // The interrupt ends the wait at once instead of after up to 200 ms.
        thread.interrupt();
        // Cleared, so a stopped loop cannot be started again.
        thread = null;
    }

    @Override
    public void run() {
        while (true) {
            // wait() needs this monitor and releases it while waiting.
            synchronized (this) {
                if (running) {
                    try {
                        // Waits before polling, so the first poll comes about 200 ms after
                        // start().
                        this.wait(pollIntervalMs);
                    }
                    catch (InterruptedException e) {
                        running = false;
                        return;
                    }
                    try {
                        // A failing poll is ignored, so the loop keeps running.
                        poller.pollEvents();
                    }
                    catch (ServiceException e) {}
                }
                else {
                    return;
                }
            }
        }
    }
}
