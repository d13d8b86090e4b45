/*
 * Handler with id 9. Unlike most handlers here, it does not call updateCall; it only notifies
 * update listeners.
 */
package valnorel;

public class CallReleaseHandler implements CallStateHandler {
    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);             
        callManager.notifyCallUpdatedListeners(call);
        callManager.notifyCallsUpdated();
    }

    @Override
    public int getId() {
            return 9;
    }    
}
