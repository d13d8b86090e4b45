/*
 * Ends a non-null, unmuted call after muting it, so a repeated call on the same call does nothing.
 */
package valnorel;

public class ConditionalEndHandler extends TerminatedCallHandler {
    @Override
    public void handle(CallManager callManager, Call call) {
        if (call != null && !call.isMuted()) {
            call.setMuted(true);
            super.handle(callManager, call);
        }
    }
}
