/*
 * Declares the base type for a unit of call work that subclasses run through execute.
 */
package valnorel;

public abstract class CallTask {

    protected abstract void execute();

}
