/*
 * Marks the call on hold, then ends it through TerminatedCallHandler. If the call was in state 9,
 * it unholds the call when that call is its conference's primary call.
 */
package valnorel;

public class CallEndUnholdHandler extends TerminatedCallHandler {

    @Override
    public void handle(CallManager callManager, Call call) {
       call.setOnHold(true);
        // The state is read before super.handle, so the check uses the value the call had on
        // arrival.
        final int state = call.getState();
        super.handle(callManager, call);
        if (state == 9) {
            try {
                Call primaryConferenceCall = CallFactory.getInstance().findConference(call).getPrimaryCall();

                if (primaryConferenceCall != null && primaryConferenceCall.equals(call)) {
                    primaryConferenceCall.unhold();
                }
            } catch (CallCreationException ignored) {
            }
        }
    }
}
