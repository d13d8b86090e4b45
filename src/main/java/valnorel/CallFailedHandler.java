/*
 * Handler with id 10. It plays tone 5 for the call and then updates it in the manager.
 */
package valnorel;

public class CallFailedHandler implements CallStateHandler {
    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);
        call.getCallNotifier()
                .startTone(5);
        callManager.updateCall(call);
    }

    @Override
    public int getId() {
        return 10;
    }
}
