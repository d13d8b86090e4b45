/*
 * Contract for anything that accepts CallTask objects for running.
 */
package valnorel;

public interface TaskExecutor {

    void submit(CallTask task);

}
