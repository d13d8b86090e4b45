/*
 * Executor that wraps each task's execute call in a Runnable and hands it to
 * SessionCleaner.execute.
 */
package valnorel;

public class AsyncExecutor implements TaskExecutor
{

    @Override
    public void submit(final CallTask task)
    {
        SessionCleaner.execute(new Runnable()
        {

            @Override
            public void run()
            {
                task.execute();
            }

        });
    }
}
