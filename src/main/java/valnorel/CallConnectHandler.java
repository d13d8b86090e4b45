/*
 * Handler with id 2 for a call that becomes connected. In state 4 or 10 it first holds a different
 * primary call. It then starts the call timer and starts recording when enabled and not already
 * running. Finally it silences all sounds, removes a conference whose primary call is this call,
 * and passes the call to the manager's updateCall.
 */
package valnorel;

public class CallConnectHandler implements CallStateHandler {
    /**
     * Set on each handle call and read by releaseFromQueue, so a shared instance always refers to
     * the most recent call.
     */
    private Call currentCall;

    @Override
    public void handle(CallManager callManager, Call call) {
        currentCall = call;

        final int state = call.getState();
        if (state == 4
                || state == 10) {
            Call primaryCall = callManager.getPrimaryCall();

            // The equals check keeps the call being connected from putting itself on hold.
            if (primaryCall != null && !primaryCall.equals(call)) {
                CallActions primary = Call.resolveCallable(primaryCall);
                primary.hold();
            }
        }
        call.setStateHandler(this);
        // initialize does nothing after its first call, so reconnecting keeps the original start
        // times.
        call.getCallTimer().initialize();

        if (CallRecorder.isCallRecordingEnabled() &&
                !CallRecorder.isRecording(Integer.valueOf(call.getId()))) {
            call.getCallNotifier().startRecording();
        }

        call.getCallNotifier().stopAllSounds();

        releaseFromQueue();
        callManager.updateCall(call);

    }

    @Override
    public int getId() {
        return 2;
    }

    private void releaseFromQueue() {
        CallFactory conferenceManager = CallFactory.getInstance();

        // A CallCreationException from findConference is swallowed, so a call outside any
        // conference passes through unchanged.
        if (!conferenceManager.isEmpty()) {
            try {
                Conference conference = conferenceManager.findConference(currentCall);
                Call primaryConferenceCall = conference.getPrimaryCall();

                if (primaryConferenceCall != null && primaryConferenceCall.equals(currentCall)) {
                    conferenceManager.removeConference(conference);
                }
            } catch (CallCreationException ignored) {
            }
        }
    }
}
