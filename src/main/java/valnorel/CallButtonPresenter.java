/*
 * Keeps the in-call button view in step with the current call, audio route and mute state, and
 * turns button clicks into call, audio and navigation actions. attachView stores the view,
 * registers this object with the audio route manager and the in-call presenter, then replays the
 * current call state; detachView undoes the registrations and releases the view. onCallListChanged
 * picks the call to show from the call state, and updateForState turns that call's capability bits
 * into enabled buttons. Clicks that leave the call screen force mute and remember the prior mute
 * state, which restoreMuteState later puts back.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.MainActivity;

import java.util.Collection;

public class CallButtonPresenter
        extends CallPresenter
        implements
        AudioRouteManager.AudioStateListener,
        Call.MuteListener,
        Call.RingListener,
        ListenerRegistry.Listener,
        InCallPresenter.UiListener,
        InCallPresenter.CallStateListener,
        InCallPresenter.CallListener
{

    /**
     * Call whose buttons are currently shown
     */
    private Call currentCall;

    private TaskExecutor taskExecutor;
    /**
     * True while mute was forced by onBackToMain or onTransferClicked; while set, onMuteChanged
     * does not update the mute button.
     */
    private boolean autoMuted;

    private CallManager callManager = CallManager.getInstance();
    /**
     * Mute state recorded just before a forced mute, put back by restoreMuteState.
     */
    private boolean previousMuteState;


    public interface PresenterView extends CallView {
        public void setDialpadChecked(boolean visible, boolean animate);

        public void setButtonEnabled(int id, boolean enabled);

        /**
         * Indicate that the view's state should be refreshed
         */
        public void refreshButtons();

        public void setEnabled(boolean enabled);

        public void setAudioRoute(int normal);

        public void showAudioRouteMenu(int audioState);

        public Context getContext();

        public void setMuteChecked(boolean muted);

        public void setHoldChecked(boolean hold);

        /**
         * Release any resources held by the view
         */
        public void releaseResources();

        public void onRingEvent();

        public void onMuteEvent();
    }

    /**
     * Routing release and setModel through detachView and attachView ties listener registration to
     * the lifetime of the view.
     */
    @Override
    public void onRelease(CallView callButtonFragment) {
        detachView((PresenterView) callButtonFragment);
    }

    @Override
    public void setModel(CallView view) {
        this.attachView((PresenterView) view);
    }

    public CallButtonPresenter() {
        this.taskExecutor = new AsyncExecutor();
        this.autoMuted = false;
    }

    public void attachView(PresenterView presenterView) {
        // super.setModel must run first, because the audio manager lookup below and the final
        // onCallListChanged both read the view through getModel.
        super.setModel((CallView) presenterView);
        AudioManager audioManager = (AudioManager) (
                (PresenterView) (
                        (CallPresenter) CallButtonPresenter.this
                ).getModel()).getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // With a wired headset plugged in, audio state 4 is applied at once, before this presenter
        // starts listening for route changes.
        if (audioManager.isWiredHeadsetOn()) {
            AudioRouteManager.getInstance().applyAudioState(((PresenterView) this.getModel()).getContext(), 4, false);
        }

        AudioRouteManager.getInstance().addListener(this);
        InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        inCallPresenter.addCallStateListener((InCallPresenter.CallStateListener) this);
        inCallPresenter.addCallListener((InCallPresenter.CallListener) this);
        inCallPresenter.addUiListener((InCallPresenter.UiListener) this);
        inCallPresenter.getLazyHelper().addListener((ListenerRegistry.Listener) this);
        // Replays the current call state so the buttons match the call as soon as the view is
        // attached, without waiting for the next change event.
        onCallListChanged(1, inCallPresenter.getCurrentCallState(), CallManager.getInstance());
    }

    /**
     * Removes each of the five registrations made in attachView, then lets the view free its
     * resources.
     */
    public void detachView(PresenterView presenterView) {
        super.onRelease((CallView) presenterView);
        InCallPresenter.getInstance().removeCallStateListener(this);
        AudioRouteManager.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeCallListener((InCallPresenter.CallListener) this);
        InCallPresenter.getInstance().getLazyHelper().removeListener(this);
        InCallPresenter.getInstance().removeUiListener((InCallPresenter.UiListener) this);
        ((PresenterView) this.getModel()).releaseResources();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving these keeps a forced mute across recreation; on restore the current field values
        // serve as defaults, so a bundle without these keys leaves them unchanged.
        bundle.putBoolean("incall_key_automatically_muted", this.autoMuted);
        bundle.putBoolean("incall_key_previous_mute_state", this.previousMuteState);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        this.autoMuted = bundle.getBoolean("incall_key_automatically_muted", this.autoMuted);
        this.previousMuteState = bundle.getBoolean("incall_key_previous_mute_state", this.previousMuteState);
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onCallListChanged(int callsChanged, int callState, CallManager callManager) {
        PresenterView presenterView = (PresenterView) this.getModel();
        // State 5 shows the call returned for that state, 3 the primary call, and 2 the
        // state-three call after unchecking the dialpad with animation; any other state clears
        // currentCall, which disables the view in updateForState.
        if (callState == 5) {
            currentCall = callManager.getCallWithStateFive();
        } else if (callState == 3) {
            currentCall = callManager.getPrimaryCall();
        } else if (callState == 2) {
            if (presenterView != null) {
                presenterView.setDialpadChecked(false, true);
            }
            currentCall = callManager.getCallWithStateThree();
        } else {
            currentCall = null;
        }

        if (currentCall != null) {
            // Registering this presenter on the chosen call routes that call's ring and listener
            // callbacks back here.
            currentCall.setRingListener(this);
            currentCall.setCallListener(this);
        }

        this.updateForState(callState, currentCall);
    }

    @Override
    public void onCallUpdated(int callsChanged, int callState, Call activeCall) {
        // The activeCall argument is not used; the shown call is derived again from the shared
        // CallManager.
        this.onCallListChanged(callsChanged, callState, CallManager.getInstance());
    }

    @Override
    public void onRouteChanged(int audioRoute) {
        if (this.getModel() != null) {
            ((PresenterView) this.getModel()).setAudioRoute(audioRoute);
        }

    }

    @Override
    public void onMuteChanged(boolean isMuted) {
        if (this.getModel() != null && !this.autoMuted) {
            ((PresenterView) this.getModel()).setMuteChecked(isMuted);
        }
    }

    @Override
    public void onAudioStateChanged(int audioState) {
        if (this.getModel() != null) {
            ((PresenterView) this.getModel()).showAudioRouteMenu(audioState);
        }
    }

    @Override
    public void onRingEvent() {
        if(getModel() != null){
            ((PresenterView) getModel()).onRingEvent();
        }
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    @Override
    public void onMuteEvent() {
        if (getModel() != null) {
            ((PresenterView) getModel()).onMuteEvent();
        }
    }

    public void onAudioRouteClicked(Context context) {
        // When bit 2 of the audio state is set the route menu is shown; otherwise the route
        // toggles, so route 8 becomes 5 and any other route, for example 5 or 4, becomes 8.
        if ((this.getAudioState() & 2) != 0) {
            ((PresenterView) this.getModel()).showAudioRouteMenu(this.getAudioState());
        } else {
            int audioRoute = this.getAudioRoute() == 8 ? 5 : 8;
            AudioRouteManager.getInstance().setAudioRoute(context, audioRoute);
        }

    }

    public int getAudioState() {
        return AudioRouteManager.getInstance().getAudioState();
    }

    public int getAudioRoute() {
        return AudioRouteManager.getInstance().getAudioRoute();
    }

    public void onBackToMain(Context context) {
        // Forces mute before leaving the call screen, recording the earlier mute state so
        // restoreMuteState can put it back.
        this.autoMuted = true;
        this.previousMuteState = AudioRouteManager.getInstance().isMuted();
        this.setMuted(context, true);
        Intent intent = new Intent(context, MainActivity.class);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets the activity start from a context
        // that is not an Activity.
        intent.addFlags(268435456);
        context.startActivity(intent);
    }

    public void setMuted(Context context, boolean isMuted) {
        int audioRoute = this.getAudioRoute();
        // Keeps the current route and changes only the mute setting.
        AudioRouteManager.getInstance().applyAudioSettings(context, audioRoute, isMuted);
    }

    public void onTransferClicked(Context context) {
        // Forces mute like onBackToMain, then acts on the calls for the current call's account
        // type: with none it opens the main screen with event value 2, with one it merges this
        // call with a call in state 6, and otherwise it shows a transfer dialog. currentCall must
        // not be null.
        autoMuted = true;
        previousMuteState = AudioRouteManager.getInstance().isMuted();
        setMuted(context, true);

        if (callManager.hasNoCallFor(currentCall.getContactInfo().getAccount().getType())) {
            ValnorelApp.getInstance().getEventBus().value = 2;
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(268435456);
            context.startActivity(intent);
        } else if (callManager.hasSingleCallFor(currentCall.getContactInfo().getAccount().getType())) {
            Call waitingCall = callManager.getCallWithStateSix();
            // If the first state-6 call is the current call itself, the second one is taken as the
            // partner; with no partner nothing is submitted.
            if (currentCall == waitingCall) {
                waitingCall = callManager.getSecondCallWithStateSix();
            }
            if (waitingCall != null) {
                taskExecutor.submit(new CallMergeAction(currentCall, waitingCall));
            }
        } else {
            CallTransferDialog sdk = new CallTransferDialog(currentCall);
            sdk.builder().setTitle(context.getString(R.string.call_transfer_selection_title));
            // The cast requires the context passed in to be an Activity.
            sdk.show(((Activity) context).getFragmentManager());
        }
    }

    public void onMergeClicked(){

        CallFactory conferenceManager = CallFactory.getInstance();

        // With no conference yet, every call goes into a new conference and the factory starts
        // listening to the call manager; otherwise the active call joins the conference that holds
        // the state-9 call.
        if(conferenceManager.isEmpty()){
            Collection<Call> calls = callManager.getAllCalls();

            callManager.addListener(CallFactory.getInstance());

            Conference commonConference = CallFactory.getInstance().createConference(calls);

            commonConference.start();
        }else{

            Call currentHoldCall = callManager.getCallWithStateNine();
            Call currentActiveCall = callManager.getActiveCall();

            // A CallCreationException from addCall is caught here and not reported.
            try {
                /**
                 * Add current active call to selected conference call
                 */
                conferenceManager.findConference(currentHoldCall).addCall(currentActiveCall);

            } catch (CallCreationException ex) { }
        }
    }

    public void setOnHold(boolean hold) {
        // Does nothing when no call is shown; otherwise holds or resumes the callable resolved
        // from the current call.
        if (currentCall != null) {
            if (hold) {
                Call.resolveCallable(currentCall).hold();
            } else {
                Call.resolveCallable(currentCall).unhold();
            }
        }
    }

    public void onDialpadClicked() {
    }

    /**
     * Mirrors the dialpad's visibility into the checked state of its button, with animation.
     */
    public void onDialpadVisibilityChanged(boolean visible){
        ((PresenterView)getModel()).setDialpadChecked(visible, true);
    }

    /**
     * Both video handlers assume currentCall is set.
     */
    public void onStartVideoClicked() {
        currentCall.startVideo();
    }

    public void onStopVideoClicked() {
        currentCall.stopVideo(false);
    }

    public void onCheckedChanged(boolean checked, CompoundButton aView, Context context) {

    }

    public void onRecordToggled() {
        // The call id must parse as an int, or Integer.parseInt throws NumberFormatException.
        if(CallRecorder.isRecording(Integer.parseInt(currentCall.getId()))){
            currentCall.getCallNotifier().stopRecording();
        }else{
            currentCall.getCallNotifier().startRecording();
        }
    }

    public void restoreMuteState(Context context) {
        // Nothing to restore when mute was not forced or already equals the saved state, so only
        // the flag is cleared. Example: saved false, forced true, so setMuted(false) runs below.
        if (!this.autoMuted || AudioRouteManager.getInstance().isMuted() == this.previousMuteState) {
            this.autoMuted = false;
        } else {
            // Without a view the flag stays set, so a later call can still restore the mute state.
            if (this.getModel() == null) {
                return;
            }

            this.setMuted(context, this.previousMuteState);
            this.autoMuted = false;
        }
    }

    private void updateForState(int state, Call currentCall) {
        PresenterView presenterView = (PresenterView) this.getModel();
        if (presenterView != null) {
            // Buttons are enabled only in an active, non-dialing state with a call to show; state
            // 5 gets the fixed incoming-call set and every other state is computed from
            // capabilities.
            presenterView.setEnabled(InCallPresenter.isActiveState(state) && !InCallPresenter.isDialingState(state) && currentCall != null);
            if (currentCall != null) {
                if (state == 5) {
                    this.setIncomingCallButtons();
                } else {
                    this.updateButtons(currentCall);
                }
            }

        }
    }

    // Button numbers are the indices understood by the view
    private void setIncomingCallButtons() {
        PresenterView presenterView = (PresenterView) this.getModel();
        // Only buttons 0 and 1 are enabled while a call is incoming.
        presenterView.setButtonEnabled(0, true);
        presenterView.setButtonEnabled(4, false);
        presenterView.setButtonEnabled(3, false);
        presenterView.setButtonEnabled(1, true);
        presenterView.setButtonEnabled(8, false);
        presenterView.setButtonEnabled(14, false);
        presenterView.setButtonEnabled(5, false);
        presenterView.setButtonEnabled(7, false);
        presenterView.setButtonEnabled(6, false);
        presenterView.setButtonEnabled(10, false);
        presenterView.setButtonEnabled(2, false);
        presenterView.setButtonEnabled(9, false);
        presenterView.setButtonEnabled(12, false);
        presenterView.setButtonEnabled(13, false);
        presenterView.refreshButtons();
    }

    private void updateButtons(Call currentCall) {
        PresenterView presenterView = (PresenterView) this.getModel();

        boolean videoStarted = currentCall.isVideoStarted();
        boolean isInConference = currentCall.isConference();
        boolean isInWaitingForAccount = currentCall.getState() == 6;

        boolean isOnHold = false;
        // For a conference the hold state comes from the first conference rather than from the
        // call itself.
        if(isInConference){
            Conference conference = CallFactory.getInstance().getFirstConference();
            if(conference != null){
                isOnHold = conference.isOnHold();
            }
        }else{
            isOnHold = currentCall.isOnHold();
        }

        // Capability bits decide each button; the waiting state 6 hides swap, video, chat,
        // video-call and stop-video, and merge appears only when swap does not.
        boolean showSwap = currentCall.can(8) && !isInWaitingForAccount;
        boolean showMerge = !showSwap && currentCall.can(2) && currentCall.can(1);
        boolean showTransfer = currentCall.can(256);

        // Video also needs the transfer capability and is hidden in conferences.
        boolean showVideo = (currentCall.can(4096) && showTransfer) && (!isInConference && !isInWaitingForAccount);
        // Chat needs a SIP account and callManager.hasMultipleCalls to be true.
        boolean showChat = currentCall.can(4) && !isInConference && currentCall.getContactInfo().getAccount().getType().equals(Protocol.PROTO_SIP) && callManager.hasMultipleCalls() && !isInWaitingForAccount;
        RegisteredUser contactInfo = currentCall.getContactInfo();
        boolean showVideoCall = !videoStarted && currentCall.can(64) && currentCall.can(128) && !isInConference && !isInWaitingForAccount && contactInfo != null && contactInfo.getAccount().getType().equals(Protocol.PROTO_SIP);
        boolean showStopVideo = videoStarted && !isInWaitingForAccount;
        boolean showHold = currentCall.can(32);
        boolean showRecord = currentCall.can(2048);
        boolean showAddContact = currentCall.can(1024);

        presenterView.setButtonEnabled(0, true);
        presenterView.setButtonEnabled(4, showSwap);
        presenterView.setButtonEnabled(3, showMerge);
        presenterView.setHoldChecked(isOnHold);
        presenterView.setButtonEnabled(1, showHold);
        presenterView.setButtonEnabled(8, showTransfer);
        presenterView.setButtonEnabled(14, showVideo);
        presenterView.setButtonEnabled(5, showVideoCall);
        presenterView.setButtonEnabled(7, showStopVideo);
        // Buttons 6 and 10 are always disabled here, and button 2 only while video is running.
        presenterView.setButtonEnabled(6, false);
        presenterView.setButtonEnabled(10, false);
        presenterView.setButtonEnabled(2, !videoStarted);
        presenterView.setButtonEnabled(9, showChat);
        presenterView.setButtonEnabled(12, showRecord);
        presenterView.setButtonEnabled(13, showAddContact);
        presenterView.refreshButtons();
    }
}
