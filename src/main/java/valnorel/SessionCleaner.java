/*
 * Runs tasks on one shared cached thread pool created on first use; finish shuts the pool down,
 * and the next execute replaces a shut-down pool with a new one. Both static methods synchronize
 * on the class, so a shutdown and a submission never interleave.
 */
package valnorel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionCleaner {
    private ExecutorService executor;
    private static SessionCleaner instance;

    public SessionCleaner() {
        this.createExecutor();
    }

    private void createExecutor() {
        this.executor = Executors.newCachedThreadPool();
    }

    public static synchronized void execute(Runnable runnable) {
        if (SessionCleaner.instance == null) {
            SessionCleaner.instance = new SessionCleaner();
        }
        if (SessionCleaner.instance.executor != null) {
            if (instance.executor.isShutdown()) {
                instance.createExecutor();
            }
            instance.executor.execute(runnable);
        }
    }

    public static synchronized void finish() {
        if (instance != null && instance.executor != null) {
            instance.executor.shutdown();
        }
    }
}
