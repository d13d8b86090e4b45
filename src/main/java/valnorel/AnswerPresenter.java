/*
 * Binds the answer screen to one call and shows or hides the pad and InCallActivity's answer area
 * as that call changes. attachCall and attachVideoCall record the call, register this presenter as
 * its listener in CallManager and show the UI. The update and progress callbacks unregister and
 * hide it depending on the call's states and on which calls CallManager reports in state 3.
 * currentCall and currentCallId are assigned together and read by the answer methods, which hand
 * work to InCallPresenter or to a CallTask submitted to actionExecutor.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.incallui.InCallActivity;

public class AnswerPresenter extends CallPresenter<AnswerPresenter.View2>
        implements CallManager.CallUpdateListener, CallManager.CallStateListener,
        InCallPresenter.ScreenListener, InCallPresenter.CallListener {

    /**
     * Runs the CallTask objects built in answerAudioCall and answerVideoCall.
     */
    private TaskExecutor actionExecutor = new DirectExecutor();
    private Call currentCall = null;
    /**
     * Null until the first attach; both answer methods return early while it is null.
     */
    private String currentCallId;

    /**
     * AnswerFragment implements these callbacks. showTargets takes 4 for the video-request set and
     * any other value for the audio set.
     */
    interface View2 extends CallView {
        void setPadVisible(boolean visible);

        Context getContext();

        void showTargets(int targetType);
    }

    @Override
    public void onScreenStateChanged(boolean on) {
        // When the screen turns on, the state-3 call is attached first and the state-3-only call
        // second. If both exist, the second becomes currentCall, while this presenter stays
        // registered on both ids.
        if (on) {
            CallManager callManager = CallManager.getInstance();
            final Call call = callManager.getCallWithStateThree();
            if (call != null) {
                attachCall(call);
            }
            final Call videoCall = callManager.getCallWithStateThreeOnly();
            if (videoCall != null) {
                attachVideoCall(videoCall);
            }
            return;
        }
        // Turning the screen off only unregisters from the current call; the bound call and its id
        // are kept for the next screen-on.
        if (currentCallId != null) {
            CallManager.getInstance().removeCallListener(currentCallId, this);
        }
    }

    @Override
    public void onCallAdded(Call call) {

    }

    @Override
    public void onAttached(CallManager callManager) {

    }

    @Override
    public void onCallUpdated(int id, int state, Call call) {
        final CallManager callManager = CallManager.getInstance();
        // A state-3-only call hides the answer UI, drops the listener and unholds using the view's
        // context. getModel must be non-null here or getContext throws.
        final Call callVideo = callManager.getCallWithStateThreeOnly();
        if (callVideo != null) {
            setInCallUiVisible(false);
            callManager.removeCallListener(currentCallId, this);
            InCallPresenter.getInstance().unholdCall(getModel().getContext());
        }
        // An update for a different call rebinds to it; the previous call's listener is not
        // removed here.
        if (!call.getId().equals(currentCallId)) {
            attachCall(call);
        }
    }

    @Override
    public void onCallUpdated(Call call) {
        // This reads getState, the handler state, while isVideoCall reads getCallState; they are
        // separate fields on Call.
        final int state = call.getState();
        if (state != 3) {
            boolean videoCall = isVideoCall(call);
            if (!videoCall) {
                CallManager.getInstance().removeCallListener(currentCallId, this);
            }
            CallManager callManager = CallManager.getInstance();
            final Call videoCallWithState = callManager.getCallWithStateThree();
            // Example: handler state 5 with callState 3 makes isVideoCall true, so the listener is
            // kept and the UI shown. Handler state 5 with callState 0 and no state-3 call in
            // CallManager removes the listener and hides the UI.
            if (videoCallWithState != null || videoCall) {
                setInCallUiVisible(true);
            } else {
                setInCallUiVisible(false);
            }
        }
    }

    @Override
    public void onCallProgress(int state) {
        // Any progress state other than 3 unregisters and hides; state 3 changes nothing.
        boolean flag = state == 3;
        if (!flag) {
            CallManager.getInstance().removeCallListener(currentCallId, this);
            setInCallUiVisible(false);
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        // Nothing happens while no view is attached.
        if (getModel() != null) {
            final boolean videoCall = isVideoCall(call);
            InCallPresenter ip = InCallPresenter.getInstance();
            // A removed call in callState 3 is either unheld, when InCallPresenter reports state
            // 2, or reattached as the video call. Removed calls in other states are ignored.
            if (videoCall && ip.getCurrentCallState() == 2) {
                ip.unholdCall(getModel().getContext());
                return;
            }
            if (videoCall) {
                attachVideoCall(call);
            }
        }
    }

    @Override
    public void onCallStateChanged(Call call) {

    }

    public void answerAudioCall(Context context) {
        // The id and currentCall are assigned together in both attach methods, so a non-null id
        // means a call has been attached.
        final String id = currentCallId;
        if (id == null) {
            return;
        }
        final int state = currentCall.getCallState();
        // In callState 3, answering goes to InCallPresenter.holdCall; otherwise a
        // CallConnectAction for the bound call is submitted.
        if (state == 3) {
            InCallPresenter.getInstance().holdCall(context);
        } else {
            CallTask task2 = new CallConnectAction(currentCall);
            actionExecutor.submit(task2);
        }
    }

    public void answerVideoCall(Context context) {
        if (currentCall == null || currentCallId == null) {
            return;
        }
        int state = currentCall.getCallState();
        // In callState 3 this unholds through InCallPresenter; otherwise a CallReleaseAction for
        // the bound call is submitted.
        if (state == 3) {
            InCallPresenter.getInstance().unholdCall(context);
        } else {
            CallTask task = new CallReleaseAction(currentCall);
            actionExecutor.submit(task);
        }
    }

    public void onRejectCall() {
        AnswerPresenter.View2 view = getModel();
        if (view != null) {
        }
    }

    private void attachCall(Call call) {
        currentCallId = call.getId();
        currentCall = call;
        CallManager.getInstance().addCallListener(currentCallId, this);
        setInCallUiVisible(true);
    }

    /**
     * Does nothing unless InCallPresenter has an activity. The pad is updated only when a view is
     * also attached, so with no view only the activity's answer area changes.
     */
    private void setInCallUiVisible(boolean setVisible) {
        InCallPresenter ip = InCallPresenter.getInstance();
        InCallActivity activity = ip.getActivity2();
        if (activity != null) {
            activity.setAnswerVisible(setVisible);
            if (getModel() != null) {
                getModel().setPadVisible(setVisible);
            }
        }
    }

    private void attachVideoCall(Call call) {
        currentCallId = call.getId();
        currentCall = call;
        CallManager callManager = CallManager.getInstance();
        callManager.addCallListener(currentCallId, this);
        // Targets switch to the video set (type 4) only for a call outside callState 3 and only
        // with a view attached; the listener is registered either way.
        if (call.getCallState() != 3) {
            View2 view = getModel();
            if (view != null) {
                setInCallUiVisible(true);
                view.showTargets(4);
            }
        }
    }

    private boolean isVideoCall(Call call) {
        return call.getCallState() == 3;
    }

}
