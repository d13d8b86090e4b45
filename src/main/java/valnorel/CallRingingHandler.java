/*
 * Handler with id 1. It removes the call from the manager, then notifies that calls were updated.
 */
package valnorel;

public class CallRingingHandler implements CallStateHandler {

    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);
        callManager.removeCall(call);
        callManager.notifyCallsUpdated();
    }

    @Override
    public int getId() {
        return 1;
    }
}
