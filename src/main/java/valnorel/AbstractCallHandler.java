/*
 * Sets up a newly arrived call. createFor picks one of three subclasses from the manager's current
 * calls. handle then registers that subclass as the call's state handler and adds the call to the
 * manager. Next it either schedules an auto-answer or lets the subclass choose a sound through
 * applyState. Last, it submits a CallResumeAction and notifies listeners that a call was added.
 */
package valnorel;

/**
 * THIS HANDLER IS FOR INCOMMING CALLS
 */
public abstract class AbstractCallHandler implements CallStateHandler {
    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);
        callManager.addCall(call);

        // Auto-answer applies only when it is enabled and there is no primary call yet, so a
        // second incoming call always takes the applyState path.
        if(shouldAutoAnswer(callManager)) {
            startAutoAnswer(call);
        } else {
            applyState(call.getCallNotifier());
        }

        new AsyncExecutor().submit(new CallResumeAction(call));
        callManager.notifyCallAdded(call);
    }

    private void startAutoAnswer(Call call) {
        AutoAnswerScheduler autoAnswerScheduler = new AutoAnswerScheduler(call,
                AutoAnswerSettings.getAnswerAfterSeconds(), AutoAnswerSettings.isInstantAutoAnswerEnabled());
        autoAnswerScheduler.scheduleAnswer();
    }


    private boolean shouldAutoAnswer(CallManager callManager) {
        return AutoAnswerSettings.isAutoAnswerEnabled() && callManager.getPrimaryCall() == null;
    }

    protected abstract void applyState(CallSoundController notifier);

    /**
     * The checks run in order, so a call found by either state lookup selects ForwardCallHandler
     * even when a primary call also exists.
     */
    public static AbstractCallHandler createFor(CallManager callManager) {
        Call primaryCall = callManager.getPrimaryCall();
        if (hasLiveCall(callManager)) {
            return new ForwardCallHandler();
        } else if (primaryCall == null) {
            return new IdleCallHandler();
        } else {
            return new SingleCallHoldHandler();
        }
    }

    private static boolean hasLiveCall(CallManager callManager) {
        Call callWithActiveState = callManager
                .getCallWithStateFive();

        // The state-three lookup runs only when no state-five call is found.
        if (callWithActiveState == null) {
            callWithActiveState = callManager.getCallWithStateThree();
        }

        return callWithActiveState != null;
    }
}
