/*
 * Handler with id 7. It attaches ErrorInfo code 2, silences all sounds and updates the call in the
 * manager.
 */
package valnorel;

public class CallRejectHandler implements CallStateHandler {

    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);
        call.setExtraInfo(new ErrorInfo(2));
        call.getCallNotifier().stopAllSounds();
        callManager.updateCall(call);
    }

    @Override
    public int getId() {
        return 7;
    }
}
