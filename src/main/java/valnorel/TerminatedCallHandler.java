/*
 * Base end-of-call handler with id 6, which its subclasses inherit; it registers itself and
 * updates the call.
 */
package valnorel;

abstract public class TerminatedCallHandler implements CallStateHandler {

    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);
        callManager.updateCall(call);
    }

    @Override
    public int getId() {
        return 6;
    }
}
