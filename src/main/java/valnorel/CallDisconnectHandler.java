/*
 * Handler with id 5. It asks the manager to hold its active call before adding and updating this
 * one.
 */
package valnorel;

public class CallDisconnectHandler implements CallStateHandler {

    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);
        callManager.holdActiveCall();
        callManager.addCall(call);
        callManager.updateCall(call);
    }

    @Override
    public int getId() {
        return 5;
    }
}
