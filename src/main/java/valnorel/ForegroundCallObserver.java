/*
 * Relays app foreground and background changes to a tracked video call, but only while the
 * attached call service reports state 3. attach stores the presenter and subscribes this object to
 * its call-state and call events and to CallbackHub state events. tearDown removes those three
 * subscriptions and then clears the stored fields. setForeground routes to onResume or onPause,
 * which set the paused flag and pass true or false for the tracked call when its snapshot is
 * active.
 */
package valnorel;

public class ForegroundCallObserver implements InCallPresenter.CallStateListener, InCallPresenter.CallListener, CallbackHub.StateListener {

    private static ForegroundCallObserver instance;

    private InCallPresenter callService;

    private boolean paused = false;

    private CallSnapshot trackedCall = null;

    public void setForeground(boolean forground) {
        // Both conditions must hold, so a foreground change before attach, or in any call state
        // other than 3, is ignored and leaves paused unchanged.
        boolean isCallServiceAvailable = callService != null && callService.getCurrentCallState() == 3;
        if (isCallServiceAvailable) {
            if (forground) {
                onResume();
            } else {
                onPause();
            }
        }
    }

    /**
     * Must follow attach: callService is dereferenced before clear() nulls it, so calling this
     * with no attached presenter throws a NullPointerException.
     */
    public void tearDown() {
        CallbackHub.getInstance().removeStateListener(this);
        callService.removeCallStateListener(this);
        callService.removeCallListener(this);
        clear();
    }

    public void attach(InCallPresenter callService) {
        this.callService = Preconditions.checkNotNull(callService);
        this.callService.addCallStateListener(this);
        this.callService.addCallListener(this);

        CallbackHub.getInstance().addStateListener(this);
    }

    @Override
    public void onCallListChanged(int event, int call, CallManager callManager) {
    }

    @Override
    public void onCallUpdated(int event, int call, Call updatedCall) {
    }

    private void clear() {
        callService = null;
        trackedCall = null;
        paused = false;
    }

    private void onResume() {
        paused = false;
        if (ForegroundCallObserver.isTrackedCallActive(trackedCall)) {
            applyCallState(trackedCall.getCall(), true);
        }
    }

    private void onPause() {
        paused = true;
        if (ForegroundCallObserver.isTrackedCallActive(trackedCall)) {
            applyCallState(trackedCall.getCall(), false);
        }
    }

    private void applyCallState(Call call, boolean state) {
    }

    static ForegroundCallObserver getInstance() {
        if (instance == null) {
            instance = new ForegroundCallObserver();
        }
        return instance;
    }

    /**
     * Active means a snapshot exists, its call has video started, and the snapshot state is 2; a
     * null snapshot yields false without touching the call.
     */
    private static boolean isTrackedCallActive(CallSnapshot callSnapshot) {
        return ForegroundCallObserver.hasTrackedCall(callSnapshot) && callSnapshot.getState() == 2;
    }

    private static boolean hasTrackedCall(CallSnapshot callSnapshot) {
        return callSnapshot != null && callSnapshot.getCall().isVideoStarted();
    }

    /**
     * Pairs a call with a separately stored state, and that stored state, not the call's own, is
     * what isTrackedCallActive checks.
     */
    class CallSnapshot {

        private Call call;

        private int state;

        public int getState() {
            return state;
        }

        public Call getCall() {
            return call;
        }
    }
}
