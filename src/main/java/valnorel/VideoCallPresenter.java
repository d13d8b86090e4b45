/*
 * Switches the in-call screen between video and audio layouts and manages automatic full screen
 * and speaker routing as calls change. setModel subscribes it to InCallPresenter call, state and
 * audio-route events. onCallListChanged, also reached through onCallUpdated, picks a call by event
 * code and compares it with the remembered activeCall. On a change it enters or leaves video mode,
 * otherwise it updates the state, then it records the call and adjusts full screen. setContext
 * must run before events arrive, since preference lookups and the delayed full-screen post use the
 * context and handler it sets.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class VideoCallPresenter extends CallPresenter implements InCallPresenter.FullscreenListener, InCallPresenter.AudioRouteListener, InCallPresenter.CallStateListener, InCallPresenter.CallListener {

    /**
     * Audio route saved before forcing the speaker, restored when video ends; 0 means nothing is
     * saved, and being static it is shared by all instances.
     */
    static private int savedSpeakerState = 0;

    private Context context;

    private CameraController mediaSession = CameraController.getInstance();

    private Handler handler;

    /**
     * Guards against posting more than one delayed full-screen task; cleared by the task itself or
     * by cancelFullScreenTimer.
     */
    private boolean fullScreenPending = false;

    /**
     * Runs on the main looper after fullScreenDelay ms; a cancel only clears the flag, so a task
     * already posted still runs but then does nothing.
     */
    private Runnable restoreFullScreenTask = new Runnable() {

        @Override
        public void run() {
            if (fullScreenPending) {
                InCallPresenter.getInstance().setFullScreen(true);
                fullScreenPending = false;
            }
        }
    };

    private int fullScreenDelay = 0;

    private boolean videoCallActive;

    /**
     * 1 is the value kept when no call is tracked; otherwise it mirrors the last recorded call's
     * state.
     */
    private int activeCallState = 1;

    private boolean activeCallVideo = false;

    private Call activeCall;

    /**
     * While false, scheduleFullScreen neither posts nor cancels anything.
     */
    private boolean autoFullScreen = false;

    public boolean isVideoCallActive() {
        return videoCallActive;
    }

    public void setContext(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called from setModel. It forwards to the base class's setModel, subscribes to call, state
     * and audio-route events, and resets the tracked state to 1.
     */
    public void registerListeners(VideoCallView view) {
        super.setModel(view);
        InCallPresenter.getInstance().addCallStateListener(this);
        InCallPresenter.getInstance().addCallListener(this);
        InCallPresenter.getInstance().addAudioRouteListener(this);
        activeCallState = 1;
    }

    public void unregisterListeners(VideoCallView view) {
        super.onRelease(view);
        InCallPresenter.getInstance().removeCallStateListener(this);
        InCallPresenter.getInstance().removeCallListener(this);
        InCallPresenter.getInstance().removeAudioRouteListener(this);
    }

    public void resetAudioRoute() {
        InCallPresenter.getInstance().toggleFullscreen();
    }

    @Override
    public void onFullscreenChanged(boolean value) {
        cancelFullScreenTimer();
    }

    public void cancelFullScreenTimer() {
        if (fullScreenPending) {
            fullScreenPending = false;
        }
    }

    @Override
    public void onAudioRouteChanged(int bitmask) {
    }

    @Override
    public void onCallListChanged(int event, int call, CallManager callManager) {
        Call primaryCall = null;
        boolean callChanged = false;
        Call videoCall = null;
        // Code 1 falls through with videoCall null: if a call was remembered,
        // handleCallActive(null) runs, then the tracked state resets to 1 and any pending full
        // screen is cancelled.
        if (call == 1) {
            applySpeakerRoute(false);

            if (isVideoCallActive()) {
                exitVideoMode();
            }

            dispatchVideoReady();
        }
        // Prefers the active call only if its video is started and its state is 2; otherwise the
        // state-three call is shown.
        if (call == 2) {
            videoCall = callManager.getActiveCallOnly();
            primaryCall = callManager.getCallWithStateThree();

            if (videoCall == null || !videoCall.isVideoStarted() || videoCall.getState() != 2) {
                videoCall = callManager.getCallWithStateThree();
            }
        } else if (call == 5) {
            primaryCall = callManager.getCallWithStateFive();
            videoCall = primaryCall;
        } else if (call == 4) {
            primaryCall = callManager.getCallWithStateFiveOnly();
            videoCall = primaryCall;
        } else if (call == 3) {
            primaryCall = callManager.getActiveCallOnly();
            offerVideoIfNeeded(primaryCall);
            videoCall = primaryCall;
        }

        // Reference comparison, so a different Call object for the same call still counts as a
        // change.
        if (activeCall != videoCall) {
            callChanged = true;
        }

        // With the same non-null call only the state is refreshed; if both are null nothing
        // happens here.
        if (callChanged) {
            handleCallActive(videoCall);
        } else if (activeCall != null) {
            updateCallState(videoCall);
        }

        // Recorded after the checks above because checkVideoChange and updateVideoState compare
        // against the previously stored values.
        updateActiveCall(videoCall);

        exitFullScreen(primaryCall);

        scheduleFullScreen(primaryCall);
    }

    @Override
    public void onCallUpdated(int event, int call, Call updatedCall) {
        onCallListChanged(event, call, CallManager.getInstance());
    }

    public void refreshMediaSession() {
        mediaSession.refresh();
    }

    /**
     * Restarts video on the primary call by stopping and then starting it, only when it already
     * has video started and state 2.
     */
    public void acceptVideoUpgrade() {
        Call primaryCall = CallManager.getInstance().getPrimaryCall();
        if (primaryCall != null && primaryCall.isVideoStarted() && primaryCall.getState() == 2) {
            primaryCall.stopVideo(true);
            primaryCall.startVideo();
        }
    }

    protected void scheduleFullScreen(Call call) {
        if (autoFullScreen) {
            // Posts at most one delayed task, for a call in state 2 with video while not already
            // full screen; any other case cancels the pending flag.
            if (call != null && (call == null || (call.getState() == 2 && call.isVideoStarted()))
                    && !InCallPresenter.getInstance().isFullscreen()) {
                if (!fullScreenPending) {
                    fullScreenPending = true;
                    handler.postDelayed(restoreFullScreenTask, fullScreenDelay);
                }
            } else {
                cancelFullScreenTimer();
            }
        }
    }

    protected void exitFullScreen(Call call) {
        // Leaves full screen for a call without video or in state 3; a null call changes nothing.
        if (call != null && (!call.isVideoStarted() || call.getState() == 3)) {
            InCallPresenter.getInstance().setFullScreen(false);
        }
    }

    private void setVideoMode(boolean videoMode) {
        VideoCallPresenter.VideoCallView view = (VideoCallPresenter.VideoCallView) getModel();
        if (view != null) {
            if (videoMode) {
                view.showVideoScreen();
            } else {
                view.showAudioScreen();
            }
            // The screen is kept on only in video mode.
            InCallPresenter.getInstance().setAllowScreenOff(!videoMode);
        }
    }

    private void updateActiveCall(Call call) {
        if (call == null) {
            activeCallState = 1;
            activeCall = null;
            activeCallVideo = false;
        } else {
            activeCallState = call.getState();
            activeCall = call;
            activeCallVideo = call.isVideoStarted();
        }
    }

    private void updateCallState(Call call) {
        checkVideoChange(call);
        updateVideoState(call);
    }

    private void checkVideoChange(Call call) {
        call.isVideoStarted();
        // Compares with the state stored before this event; for example, stored 2 and now 3
        // re-applies the mode from the call's video flag.
        boolean stateChanged = activeCallState != call.getState();

        if (stateChanged) {
            setVideoMode(call.isVideoStarted());
        }
    }

    private void exitVideoMode() {
        // The final step passes false, which restores any saved speaker route.
        setVideoMode(false);
        InCallPresenter.getInstance().setFullScreen(false);
        videoCallActive = false;
        applySpeakerRoute(false);
    }

    private void handleCallActive(Call call) {
        boolean videoActive = false;

        if (call != null) {
            videoActive = call.isVideoStarted();
        }

        boolean isVideoCall = isVideoCallActive();

        // A call without video while not in video mode leaves everything as is.
        if (!videoActive && isVideoCall) {
            exitVideoMode();
        } else if (videoActive) {
            enterVideoMode(call);
        }
    }

    private void enterVideoMode(Call call) {
        VideoCallPresenter.VideoCallView view = (VideoCallPresenter.VideoCallView) getModel();
        // With no view attached every step is skipped, so videoCallActive stays false.
        if (view != null) {
            activeCallVideo = call.isVideoStarted();
            setVideoMode(true);
            videoCallActive = true;
            scheduleFullScreen(call);
            // activeCall is set before applySpeakerRoute because that method checks activeCall for
            // video before forcing the speaker.
            activeCall = call;
            applySpeakerRoute(true);
        }
    }

    private void dispatchVideoReady() {
        VideoCallPresenter.VideoCallView view = (VideoCallPresenter.VideoCallView) getModel();
        if (view != null) {
            view.hideVideoRequest();
        }
    }

    private void updateVideoState(Call call) {
        boolean videoActive = call.isVideoStarted();

        // Acts only when the video flag differs from the stored one; turning video off exits only
        // if video mode was on.
        if (activeCallVideo != call.isVideoStarted()) {
            if(videoActive) {
                enterVideoMode(call);
            } else if(isVideoCallActive()) {
                exitVideoMode();
            }
        }
    }

    /**
     * setModel subscribes and onRelease unsubscribes, each through the helper that forwards to
     * the matching base-class method.
     */
    @Override
    public void setModel(CallView view) {
        // Throws ClassCastException when the view is not a VideoCallView.
        VideoCallView callView = (VideoCallView) view;
        registerListeners(callView);
    }

    @Override
    public void onRelease(CallView view) {
        VideoCallView callView = (VideoCallView) view;
        unregisterListeners(callView);
    }

    private void offerVideoIfNeeded(Call call) {
        // Starts video once per call, tracked through the call's ready flag, when the preference
        // is on, the account is SIP and the call went from state 10 to state 2.
        if (call != null && !call.isVideoStarted()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance());
            // The preference store comes from the application, but the key needs the context set
            // in setContext.
            String keyVideoOffer = context.getText(R.string.pref_key_always_offer_video).toString();
            boolean alwaysOfferVideo = sharedPreferences.getBoolean(keyVideoOffer, false);
            if (alwaysOfferVideo) {
                boolean isSipAccount = call.getContactInfo().getAccount().getType().equals(Protocol.PROTO_SIP);
                boolean isActive = call.getState() == 2 && call.getPreviousState() == 10;
                if (isSipAccount && isActive) {
                    if (!call.isReady()) {
                        call.startVideo();
                        call.setReady(true);
                    }
                }
            }
        }
    }

    private void applySpeakerRoute(boolean start) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = context.getString(R.string.pref_key_automatically_enable_speaker_on_video_call);
        // The preference defaults to true, so routing changes apply unless it is explicitly turned
        // off.
        boolean autoSpeakerOn = sharedPreferences.getBoolean(prefKey, true);

        if (autoSpeakerOn) {
            boolean isSavedState = savedSpeakerState != 0;
            boolean restoreState = isSavedState && !start;

            // Example: route 1 saved earlier and start false restores route 1 and resets the saved
            // value to 0.
            if (restoreState) {
                AudioRouteManager.getInstance().setAudioRoute(context, savedSpeakerState);
                savedSpeakerState = 0;
            } else {
                int currentAudioRoute = AudioRouteManager.getInstance().getAudioRoute();
                // Example: route 2 gives 2 & 6 = 2, so the route is left alone; route 1 gives 0
                // and may be saved.
                boolean isBluetoothOnOrHandsetOn = hasFlag(currentAudioRoute, 6);

                // Saves and forces the speaker only when nothing is saved yet, video is starting
                // and the remembered call has video.
                if (!isBluetoothOnOrHandsetOn && !isSavedState && start && isVideoCall(activeCall)) {
                    savedSpeakerState = currentAudioRoute;
                    // route 8 selects the speaker
                    AudioRouteManager.getInstance().setAudioRoute(context, 8);
                }
            }
        }
    }

    private static boolean hasFlag(int bitmask, int value) {
        // True when the mask and value share any bit.
        return (bitmask & value) != 0;
    }

    private static boolean isVideoCall(Call call) {
        return call != null && call.isVideoStarted();
    }

    public interface VideoCallView extends CallView {

        void showVideoScreen();

        void showAudioScreen();

        void hideVideoRequest();
    }
}
