package valnorel;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the idle-finish timer thread: named, and a daemon so it never keeps the process alive.
 */
class SchedulerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "IdleFinishScheduler");
        thread.setDaemon(true);
        return thread;
    }
}
