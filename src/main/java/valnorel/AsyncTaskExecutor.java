package valnorel;

import android.os.AsyncTask;

/**
 * Allows for control over how an async task is executed.
 *
 * @see AsyncTaskExecutors
 */
public interface AsyncTaskExecutor {

    /**
     * Executes the task with the specified parameters.
     *
     * @param task The task to execute.
     * @param params The parameters of the task.
     *
     * @return This instance of AsyncTask.
     * @throws IllegalStateException If {@link android.os.AsyncTask#getStatus()} returns either {@link
     *             AsyncTask.Status#RUNNING} or {@link AsyncTask.Status#FINISHED}.
     * @see AsyncTask#execute(Object[])
     */
    @SuppressWarnings("unchecked")
    public <T> AsyncTask<T, ?, ?> execute(AsyncTask<T, ?, ?> task, T... params);
}
