package valnorel;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Utility to generate known executors or executors that have some common functionality.
 */
public final class AsyncTaskExecutors {

    /**
     * Creates an executor that runs tasks on the {@link AsyncTask#THREAD_POOL_EXECUTOR} and only
     * accepts submissions from the main thread.
     *
     * @see AsyncTask
     */
    public static AsyncTaskExecutor createDefault() {
        synchronized (AsyncTaskExecutors.class) {
            // Each call returns a new wrapper around the same shared pool.
            return new MainThreadTaskExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    static class MainThreadTaskExecutor implements AsyncTaskExecutor {
        private final Executor executor;

        private MainThreadTaskExecutor(Executor executor) {
            this.executor = executor;
        }

        @Override
        @SafeVarargs
        public final <T> AsyncTask<T, ?, ?> execute(AsyncTask<T, ?, ?> task, T... params) {
            // Submissions from any other thread fail before the task starts.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                throw new IllegalStateException("Async task submission must be called from the main " +
                        "thread.");
            }
            // Also throws IllegalStateException if the task is already running or finished.
            return task.executeOnExecutor(executor, params);
        }
    }
}
