/*
 * Base for tasks that act on one call, kept for subclasses.
 */
package valnorel;

public abstract class CallAction extends CallTask {

    public CallAction(Call call)
    {
        this.call = call;
    }

    protected final Call call;
}
