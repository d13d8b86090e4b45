/*
 * Executor that runs each task on the caller's thread before submit returns.
 */
package valnorel;

public class DirectExecutor
        implements TaskExecutor {

    @Override
    public void submit(CallTask calltask) {
        calltask.execute();
    }
}
