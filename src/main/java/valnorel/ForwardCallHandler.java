/*
 * Handler with id 11. It overrides handle completely, so the call is not added to the manager; it
 * only submits a CallReleaseAction for it.
 */
package valnorel;

public class ForwardCallHandler extends AbstractCallHandler {
    @Override
    public void handle(CallManager callManager, Call call) {
        new DirectExecutor().submit(new CallReleaseAction(call));
    }

    @Override
    public int getId() {
        return 0x0b;
    }

    /**
     * handle above never calls super, so nothing ever calls this method through it.
     */
    @Override
    protected void applyState(CallSoundController notifier) {
        // empty
    }
}
