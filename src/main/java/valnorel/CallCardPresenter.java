/*
 * Keeps an in-call card view in step with the call manager: it picks a primary call and an
 * optional secondary call from the current calls, then pushes their contact details, state,
 * duration, icons and conference or held-call flags to a CallCardView, and raises prompt dialogs.
 * Refreshes run through onCallListChanged, which setUp, onCallUpdated(int, int, Call) and the
 * call-list callbacks all route into; it compares the newly picked calls with the stored
 * primaryCall, secondaryCall and their previous states to decide what to redraw. The presenter
 * registers itself as listener on whichever call is primary, moves that registration when the
 * primary changes, and drops its registrations in onRelease. Contact details arrive asynchronously
 * through AvatarLoadCallback and are applied only if the call still occupies the same slot.
 * Dialogs raised while the activity is hidden wait in pendingDialog until onResume, and context
 * must be the hosting Activity, an InCallActivity on the dialog paths.
 */
package valnorel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.voxsun.www.R;
import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.phone.ValnorelApp;

import java.lang.ref.WeakReference;
import java.util.Collection;

class CallCardPresenter extends CallPresenter<CallCardPresenter.CallCardView>
        implements Call.ConferenceListener, Call.VideoListener, Call.HoldListener,
        Call.RecordingListener, Call.DtmfListener, CallManager.CallUpdateListener,
        CallSession.TransferCallback, InCallPresenter.FullscreenListener,
        InCallPresenter.CallStateListener, InCallPresenter.CallListener {
    /**
     * Gates the debug logging in shouldShowHeldCallList; read once, when the class loads, from the
     * app's debug level.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    /**
     * Must be the hosting Activity: onResume and the dialog paths cast it to Activity, and several
     * paths cast it to InCallActivity.
     */
    private Context context;
    private Call primaryCall;
    /**
     * Last seen state of primaryCall, compared by hasStateChanged on the next refresh; 1 is also
     * the value hasStateChanged treats as no call, so a fresh presenter with no primary reports no
     * change.
     */
    private int primaryPrevState = 1;
    private ContactPhotoCache.ContactInfo secondaryContactInfo;
    private ContactPhotoCache.ContactInfo primaryContactInfo;
    private Call secondaryCall;
    /**
     * Same role as primaryPrevState for the secondary slot; it is only overwritten while a
     * secondary call exists.
     */
    private int secondaryPrevState = 1;
    /**
     * Last value sent to setConferenceHeld, so the view is only called when the flag flips.
     */
    private boolean conferenceHeldShown = false;
    /* Dialog to show once the activity is resumed */
    private DialogFragmentBase pendingDialog;
    /**
     * Cached results of isPrimaryConference and shouldShowHeldCallList;
     * updateConferenceListVisibility reads both, so they must be refreshed before it runs.
     */
    private boolean primaryIsConference;
    private boolean shouldShowHeldCalls;
    /**
     * Set by swap() and cleared at the end of each list refresh, in setModel and in onRelease;
     * while set and no conference exists, the held-call list stays hidden.
     */
    private boolean swapPending;
    /**
     * Ticks updateDurationTimer; started with a 1000 ms period while the primary is active and
     * cancelled otherwise.
     */
    private RepeatingTimer durationTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            CallCardPresenter.this.updateDurationTimer();
        }
    });
    /**
     * The primary call a video request dialog was last raised for; showVideoRequest skips a call
     * identical to it, and it is cleared when that call reaches state 8 or progress status 0
     * arrives, allowing a new prompt.
     */
    private Call pendingVideoRequestCall;
    /**
     * Transfer request dialog that could not be dismissed while the activity was hidden; onResume
     * dismisses it.
     */
    private TransferDialogFragment pendingTransferDialog;

    /**
     * Binds the presenter to its context and an optional starting primary call; a conference
     * primary gets its contact info cleared instead of looked up, since its slot shows the
     * conference title.
     */
    public void setUp(Context context, Call primary) {
        this.context = Preconditions.checkNotNull(context);

        if (primary != null) {
            this.primaryCall = primary;
            this.primaryCall.setConferenceListener(this);
            this.primaryCall.setHoldListener(this);
            this.primaryCall.setRecordingListener(this);
            this.primaryCall.setDtmfListener(this);
            this.primaryCall.setVideoListener(this);
            // Per-call updates are keyed by id; onCallListChanged later moves this registration
            // when the primary changes.
            CallManager.getInstance().addCallListener(primary.getId(), this);

            if (!primary.isConference()) {
                this.loadContactInfo(primary, true);
            } else {
                this.setContactInfo(null, true);
            }
        }

        // Refresh the call card with the current in-call state.
        this.onCallListChanged(
                1,
                InCallPresenter.getInstance().getCurrentCallState(),
                CallManager.getInstance());

        // If no view is attached yet, the refresh above does nothing because onCallListChanged
        // needs a model; setModel then redraws the primary info once contact info exists.
        CallManager.getInstance().addStateListener(this);
    }

    /**
     * Attaches the view, redraws primary info only if contact info has already arrived, and
     * subscribes to InCallPresenter state, call and fullscreen events, which onRelease removes
     * again.
     */
    @Override
    public void setModel(CallCardView view) {
        super.setModel(view);
        if (primaryContactInfo != null) {
            this.updatePrimaryInfo();
        }

        InCallPresenter.getInstance().addCallStateListener(this);
        InCallPresenter.getInstance().addCallListener(this);
        InCallPresenter.getInstance().addFullscreenListener(this);
        this.swapPending = false;
    }

    /**
     * Undoes the setModel and setUp registrations, detaching the listeners from the current
     * primary so it stops calling back into this presenter, then clears the primary call and both
     * contact infos.
     */
    @Override
    public void onRelease(CallCardView view) {
        super.onRelease(view);
        InCallPresenter.getInstance().removeCallStateListener(this);
        InCallPresenter.getInstance().removeCallListener(this);
        InCallPresenter.getInstance().removeFullscreenListener(this);
        CallManager.getInstance().removeStateListener(this);
        if (primaryCall != null) {
            CallManager.getInstance().removeCallListener(primaryCall.getId(), this);
            primaryCall.setConferenceListener(null);
            primaryCall.setHoldListener(null);
            primaryCall.setRecordingListener(null);
            primaryCall.setDtmfListener(null);
            primaryCall.setVideoListener(null);
        }
        this.primaryCall = null;
        this.primaryContactInfo = null;
        this.secondaryContactInfo = null;
        this.swapPending = false;
    }

    /**
     * Shows a dialog deferred by showVideoRequest or showTransferRequest and dismisses a transfer
     * dialog that onCallUpdated could not dismiss while hidden; each field is cleared so it is
     * handled once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.pendingDialog != null) {
            pendingDialog.show(((Activity)this.context).getFragmentManager());
            this.pendingDialog = null;
        }

        if (this.pendingTransferDialog != null) {
            pendingTransferDialog.dismiss();
            this.pendingTransferDialog = null;
        }
    }

    /**
     * Per-call update for the registered primary: state 8 on the call that raised the video
     * request closes the fragment tagged VideoRequestDialogController, and a video session in
     * state 3 closes the transfer request fragment, at once if the activity is visible, otherwise
     * on the next onResume.
     */
    @Override
    public void onCallUpdated(Call call) {
        if (call.getState() == 8 && pendingVideoRequestCall != null && pendingVideoRequestCall.getId().equals(call.getId())) {
            TransferDialogFragment transferDialog = (TransferDialogFragment) ((Activity)this.context).getFragmentManager().findFragmentByTag("VideoRequestDialogController");
            if (transferDialog != null) {
                transferDialog.dismiss();
            }
            pendingVideoRequestCall = null;
        }
        CallSession videoSession = call.getVideoSession();
        if (videoSession != null && videoSession.getState() == 3) {
            InCallActivity inCallActivity = (InCallActivity)this.context;
            TransferDialogFragment transferRequestDialog = (TransferDialogFragment) inCallActivity.getFragmentManager().findFragmentByTag("CallTransferRequestDialogFragment");
            // Drops any deferred dialog so a queued prompt is not shown after the session has
            // reached state 3.
            this.pendingDialog = null;
            if (transferRequestDialog != null && inCallActivity.isVisible()) {
                transferRequestDialog.dismiss();
            } else {
                // May be null when no such fragment exists, and then onResume has nothing to
                // dismiss.
                this.pendingTransferDialog = transferRequestDialog;

            }
        }
    }

    /**
     * Progress status for the primary call: status 3 hides the call info and any other status
     * shows it, while updateConferenceHeld compares the primary's state with this status.
     */
    @Override
    public void onCallProgress(int status) {
        if (primaryCall != null && this.getModel() != null) {
            updateConferenceHeld(primaryCall.getState(), status);

            CallCardView view = (CallCardView) this.getModel();
            view.setCallInfoVisible(status != 3, true);

            updateCallState();

            // Clears the video request marker so showVideoRequest can prompt again, even for the
            // same call.
            if (status == 0) {
                pendingVideoRequestCall = null;
            }
        }
    }

    /*
     * Hides the call info while the screen is in fullscreen mode.
     */
    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        CallCardView view = (CallCardView) this.getModel();
        if (view != null) {
            view.setPrimaryVisible(!fullscreen);

            // The secondary area is toggled only when a secondary call exists, so an empty slot is
            // not made visible when fullscreen ends.
            if (secondaryCall != null) {
                view.setSecondaryVisible(!fullscreen);
            }
        }
    }

    /**
     * Any per-call update reported by InCallPresenter triggers a full refresh against the current
     * call manager.
     */
    @Override
    public void onCallUpdated(int num, int newState, Call call) {
        this.onCallListChanged(num, newState, CallManager.getInstance());
    }

    /**
     * Recomputes both slots for newState: 2 takes getCallWithStateThree, 4 or 5 prefer
     * getCallWithStateFiveOnly then getCallWithStateFive, 3 uses findNextCall, and any other value
     * leaves both slots empty. A secondary call is looked up only when the active-call collection
     * holds at most one call. Does nothing without an attached view.
     */
    @Override
    public void onCallListChanged(int num, int newState, CallManager callManager) {
        CallCardView view = (CallCardView) this.getModel();
        if (view != null) {
            Call primaryCallA = null;
            Call secondaryCallA = null;

            if (newState == 2) {
                primaryCallA = callManager.getCallWithStateThree();
            } else if (newState != 4 && newState != 5) {
                if (newState == 3) {
                    primaryCallA = findNextCall(callManager, null, false);
                    if (hasOneCall(callManager)) {
                        secondaryCallA = findNextCall(callManager, primaryCallA, true);
                    }
                }
            } else {
                primaryCallA = callManager.getCallWithStateFiveOnly();
                if (primaryCallA == null) {
                    primaryCallA = callManager.getCallWithStateFive();
                }

                if (hasOneCall(callManager)) {
                    secondaryCallA = findNextCall(callManager, null, true);
                }
            }

            // The change flags are computed against the old fields before these are overwritten
            // below; a slot counts as changed when the call id or number differs, or its state
            // moved since the last refresh.
            boolean primaryCallChanged = !Call.sameCallId(this.primaryCall, primaryCallA)
                    || !Call.sameNumber(this.primaryCall, primaryCallA)
                    || hasStateChanged(primaryCallA, this.primaryPrevState);

            boolean secondaryCallChanged = !Call.sameCallId(this.secondaryCall, secondaryCallA)
                    || !Call.sameNumber(this.secondaryCall, secondaryCallA)
                    || hasStateChanged(secondaryCallA, this.secondaryPrevState);

            // secondaryPrevState keeps its old value when the slot empties, so a later empty slot
            // still reports a change unless that value was 1.
            this.secondaryCall = secondaryCallA;
            if (this.secondaryCall != null) {
                this.secondaryPrevState = this.secondaryCall.getState();
            }

            // Keeps the previous primary so its per-call registration can be removed once the new
            // primary is known.
            Call oldPrimaryCall = this.primaryCall;
            this.primaryCall = primaryCallA;
            if (this.primaryCall != null) {
                this.primaryPrevState = this.primaryCall.getState();
            }

            // For a new or changed primary: move the per-call registration, show cached contact
            // info at once, request a fresh lookup, reset the call-state value to 0, and refresh
            // the security and audio-route icons through onHoldEvent and onConferenceEvent.
            if (this.primaryCall != null && primaryCallChanged) {
                if (oldPrimaryCall != null) {
                    CallManager.getInstance().removeCallListener(oldPrimaryCall.getId(), this);
                }
                CallManager.getInstance().addCallListener(this.primaryCall.getId(), this);
                this.primaryContactInfo = ContactPhotoCache.getContactInfo(this.context, this.primaryCall);
                this.updatePrimaryInfo();
                this.loadContactInfoIfNeeded(this.primaryCall, true);

                this.primaryCall.setCallState(0);
                this.onHoldEvent();
                this.onConferenceEvent();
            }

            // When the primary slot empties, only the per-call registration of the old call is
            // removed here.
            if (oldPrimaryCall != null && this.primaryCall == null) {
                CallManager.getInstance().removeCallListener(oldPrimaryCall.getId(), this);
            }

            // An empty secondary slot is always redrawn as hidden; a filled one is redrawn only
            // when it changed.
            if (this.secondaryCall == null) {
                this.secondaryContactInfo = null;
                this.updateSecondaryInfo();
            } else if (secondaryCallChanged) {
                this.secondaryContactInfo = ContactPhotoCache.getContactInfo(this.context, this.secondaryCall);
                this.updateSecondaryInfo();
                this.loadContactInfoIfNeeded(this.secondaryCall, false);
                this.secondaryCall.setCallState(0);
            }

            // The duration display runs while isPrimaryActive holds; otherwise the timer stops and
            // the duration is cleared.
            if (this.isPrimaryActive()) {
                this.durationTimer.start(1000L);
            } else {
                this.durationTimer.cancel();
                view.updateDuration(false, 0L);
            }

            // State 1 is used when there is no primary; it feeds isDisplayableState and the
            // animate flag below.
            int state = 1;
            if (this.primaryCall != null) {
                state = this.primaryCall.getState();
                this.updateCallState();
                // Listeners are set on the primary on every refresh, not only when it changes.
                this.primaryCall.setConferenceListener(this);
                this.primaryCall.setHoldListener(this);
                this.primaryCall.setRecordingListener(this);
                this.primaryCall.setDtmfListener(this);
                this.primaryCall.setVideoListener(this);
            } else {
                ((CallCardView) this.getModel()).updateCallState(1, false, false, 0, new ErrorInfo(0), null, false, false, false, null);
            }
            // Order matters: updateConferenceListVisibility reads the two flags computed just
            // before it, and swapPending is cleared only after updateShowHeldCalls has read it, so
            // a swap can hide the held list for exactly one refresh.
            this.updatePrimaryIsConference();
            this.updateShowHeldCalls();
            this.updateConferenceListVisibility();
            this.swapPending = false;

            ((CallCardView) this.getModel()).setCallInfoVisible(
                    this.isDisplayableState(this.primaryCall, state),
                    state != 3);
            // num is passed as the old state for the accessibility announcement.
            this.announceStateChange(num, newState);
            // A primary whose call-state value is 3 raises the video request prompt, at most once
            // per call.
            if (this.primaryCall != null && this.primaryCall.getCallState() == 3) {
                this.showVideoRequest();
            }
        }
    }

    /**
     * Only a transfer whose video session is in state 1 raises a transfer request dialog; other
     * states are ignored.
     */
    @Override
    public void onTransfer(Call callTransferSession) {
        switch (callTransferSession.getVideoSession().getState()) {
            case 1:
                this.showTransferRequest(callTransferSession);
                return;
            default:
                return;
        }
    }

    /**
     * Refreshes the audio-route icon from the network quality level of the primary call's audio
     * channel; it requires primaryCall to be set while a view is attached.
     */
    @Override
    public void onConferenceEvent() {
        CallCardView view = (CallCardView) this.getModel();
        if (view != null) {
            CallNetworkState audioNetworkState = primaryCall.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO);
            Drawable icon = AudioRouteIcons.getInstance().getIcon(this.context, audioNetworkState.getNetworkQualityLevel());
            view.setAudioRouteIcon(icon);
        }
    }

    /**
     * Refreshes the security icon from the audio channel's security mode through
     * SecurityIconCache; like onConferenceEvent it requires primaryCall to be set.
     */
    @Override
    public void onHoldEvent() {
        CallCardView view = (CallCardView) this.getModel();
        if (view != null) {
            CallNetworkState audioNetworkState = primaryCall.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO);
            Drawable icon = SecurityIconCache.getInstance().getIcon(this.context, audioNetworkState.getSecurityMode());
            view.setSecurityIcon(icon);
        }
    }

    /**
     * Shows the ZRTP negotiation failure message at once, without the visibility check that the
     * deferred dialogs use.
     */
    @Override
    public void onRecordingEvent() {
        DialogFragmentBase storePinDialog = new BaseDialogFragment();
        storePinDialog.builder().setMessage(this.context.getString(R.string.zrtp_negotiation_failed));
        storePinDialog.show(((Activity)this.context).getFragmentManager());
    }

    @Override
    public void onZrtpSuccess() {
        // The media info dialog opens only when the audio channel's ZRTP result needs a SAS check.
        CallNetworkState audioNetworkState = primaryCall.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO);
        if (audioNetworkState.isSasCheckNeeded()) {
            MediaInfoDialog mediaInfoDialog = new MediaInfoDialog(primaryCall, this.context, audioNetworkState.getZrtpSas());
            mediaInfoDialog.show(((Activity)this.context).getFragmentManager());
        }
    }

    /**
     * Shows or hides the recording indicator from CallRecorder; the primary's id must parse as a
     * decimal integer, or Integer.valueOf throws NumberFormatException.
     */
    @Override
    public void onVideoEvent() {
        CallCardView view = (CallCardView) this.getModel();
        if (view != null) {
            view.setRecordingVisible(CallRecorder.isRecording(Integer.valueOf(primaryCall.getId())));
        }
    }

    /**
     * Holds the primary and resumes the secondary, acting only when both slots are filled;
     * swapPending then keeps the held-call list hidden until the next list refresh clears it.
     */
    void swap() {
        if (this.secondaryCall != null && this.primaryCall != null) {
            Call.resolveCallable(this.primaryCall).hold();
            Call.resolveCallable(this.secondaryCall).unhold();
            this.swapPending = true;
        }
    }

    /**
     * Answers the primary call; no effect when there is none.
     */
    void answerPrimaryCall() {
        if (this.primaryCall != null) {
            Call.resolveCallable(this.primaryCall).answer();
        }
    }

    /**
     * Timer tick: it cancels itself when the view is gone or the primary is no longer active,
     * otherwise passes the current time minus the call timer's value, e.g. 100000 ms now with a
     * timer value of 65000 gives 35000.
     */
    private void updateDurationTimer() {
        CallCardView view = (CallCardView) this.getModel();
        if (view == null) {
            this.durationTimer.cancel();
        } else if (!this.isPrimaryActive()) {
            view.updateDuration(false, 0L);
            this.durationTimer.cancel();
        } else {
            long duration = this.primaryCall.getCallTimer().getTime();
            view.updateDuration(true, System.currentTimeMillis() - duration);
        }
    }

    /**
     * True for state 2 or 9, or for a call that is not on hold and is muted; state 2 counts as
     * active even while on hold.
     */
    private boolean isPrimaryActive() {
        return this.primaryCall != null && (this.primaryCall.getState() == 2
                || this.primaryCall.getState() == 9
                || !this.primaryCall.isOnHold() && this.primaryCall.isMuted());
    }

    /**
     * No primary clears the area; a conference shows the conference title and icon; known contact
     * info shows name, number, label, photo and recording state; a primary whose lookup has not
     * returned yet is also shown cleared.
     */
    private void updatePrimaryInfo() {
        CallCardView view = (CallCardView) this.getModel();
        if (view != null) {
            if (this.primaryCall == null) {
                view.updatePrimaryInfo(null, null, false, null, null, false, null);
            } else if (this.primaryCall.isConference()) {
                view.updatePrimaryInfo(null, this.getConferenceTitle(), false, null, this.getConferenceIcon(), false, null);
            } else if (this.primaryContactInfo != null) {
                String primaryText = getPrimaryText(this.primaryContactInfo);
                String secondaryText = getSecondaryText(this.primaryContactInfo);
                // The flag is true whenever the shown text equals the number field, which
                // includes the empty-name fallback.
                view.updatePrimaryInfo(secondaryText, primaryText, primaryText != null && primaryText.equals(this.primaryContactInfo.number),
                        this.primaryContactInfo.label, this.primaryContactInfo.photo,
                        CallRecorder.isRecording(Integer.valueOf(primaryCall.getId())),
                        this.primaryCall.getDisplayName());
            } else {
                view.updatePrimaryInfo(null, null, false, null, null, false, null);
            }
        }
    }

    private String getConferenceTitle() {
        return this.context.getResources().getString(R.string.card_title_conf_call);
    }

    /**
     * @return The {@link android.graphics.drawable.Drawable} containing the
     * image for conferences.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Drawable getConferenceIcon() {
        // Auto-mirroring, which flips the drawable in right-to-left layouts, exists only from
        // KitKat on, hence the version check.
        Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.img_conference);
        if (drawable != null && VersionCheck.isAtLeastKitKat()) {
            drawable.setAutoMirrored(true);
        }
        return drawable;
    }

    /**
     * The indicator shows only for newState 1 with oldState 2: (2, 1) shows it, while (2, 3) or
     * (1, 1) hide it; the view is called only when the flag changes.
     */
    private void updateConferenceHeld(int oldState, int newState) {
        boolean needToShow = newState == 1 && oldState == 2;
        if (needToShow != this.conferenceHeldShown) {
            ((CallCardView)this.getModel()).setConferenceHeld(needToShow);
            this.conferenceHeldShown = needToShow;
        }
    }

    /**
     * Uses the name, or the number when the name is null or empty.
     */
    private static String getPrimaryText(ContactPhotoCache.ContactInfo contactInfo) {
        return TextUtils.isEmpty(contactInfo.name) ? contactInfo.number : contactInfo.name;
    }

    /**
     * Returns an empty string when the name is missing, because the number is then already the
     * primary text.
     */
    private static String getSecondaryText(ContactPhotoCache.ContactInfo contactInfo) {
        // Example: an empty name with number 100 gives primary text 100 and an empty secondary
        // text; with a name present, this returns 100.
        return TextUtils.isEmpty(contactInfo.name) ? "" : contactInfo.number;
    }

    /**
     * Pushes the primary call's full state to the view; the video session is passed only when
     * hasVideoSession is true, otherwise null.
     */
    private void updateCallState() {
        if (this.getModel() != null && this.primaryCall != null) {
            ((CallCardView)this.getModel()).updateCallState(
                    this.primaryCall.getState(),
                    this.primaryCall.isMuted(),
                    this.primaryCall.isOnHold(),
                    this.primaryCall.getCallState(),
                    this.primaryCall.getExtraInfo(),
                    this.getAccountName(),
                    this.primaryCall.isVideoStarted(),
                    this.primaryCall.isConference(),
                    this.primaryCall.hasVideoSession(),
                    this.primaryCall.hasVideoSession() ? this.primaryCall.getVideoSession() : null);
        }
    }

    /**
     * The account name comes from the call's registered user, and is empty when there is none.
     */
    private String getAccountName() {
        RegisteredUser account = this.primaryCall.getContactInfo();
        return account != null ? account.getAccountName() : "";
    }

    /**
     * Compares a call with a stored state, where 1 stands for no call: null with 1 gives false,
     * null with any other value gives true, and a call gives true only when its state differs,
     * e.g. state 2 against a stored 2 gives false.
     */
    private static boolean hasStateChanged(Call call, int state) {
        return (call != null || state != 1) && (call == null || call.getState() != state);
    }

    /**
     * Applies an asynchronous lookup only if callId still matches the call in the requested slot,
     * so a result for a call that has left the slot is ignored; the thumbnail is preloaded in
     * either case.
     */
    private void handleContactInfo(String callId, ContactPhotoCache.ContactInfo contactInfo, boolean isPrimary) {
        boolean needToSet = false;
        if (isPrimary && this.primaryCall != null && TextUtils.equals(callId, this.primaryCall.getId())) {
            needToSet = true;
        } else if (!isPrimary && this.secondaryCall != null && TextUtils.equals(callId, this.secondaryCall.getId())) {
            needToSet = true;
        }
        if (needToSet) {
            this.setContactInfo(contactInfo, isPrimary);
        }
        if (contactInfo.thumbnailUri != null) {
            CallerInfoHelper.preloadUri(this.context, contactInfo.thumbnailUri);
        }
    }

    /**
     * Photo updates reach only the primary avatar; results for other calls, or without a photo,
     * are dropped.
     */
    private void handlePhoto(String callId, ContactPhotoCache.ContactInfo contactInfo) {
        if (this.getModel() != null && contactInfo.photo != null) {
            if (this.primaryCall != null && callId.equals(this.primaryCall.getId())) {
                ((CallCardView)this.getModel()).setPrimaryAvatar(contactInfo.photo);
            }
        }
    }

    /**
     * Lookup callback that holds the presenter weakly, so a pending lookup does not keep a
     * released presenter reachable; results arriving after it has been collected are discarded,
     * and isPrimary selects the slot the result is meant for.
     */
    static class AvatarLoadCallback implements ContactPhotoCache.ContactPhotoListener {
        private final WeakReference<CallCardPresenter> presenterRef;
        private final boolean isPrimary;

        AvatarLoadCallback(CallCardPresenter presenter, boolean isPrimary) {
            this.presenterRef = new WeakReference<>(presenter);
            this.isPrimary = isPrimary;
        }

        @Override
        public void onInfoLoaded(String callId, ContactPhotoCache.ContactInfo contactInfo) {
            CallCardPresenter p = (CallCardPresenter)this.presenterRef.get();
            if (p != null) {
                p.handleContactInfo(callId, contactInfo, this.isPrimary);
            }

        }

        @Override
        public void onPhotoChanged(String callId, ContactPhotoCache.ContactInfo contactInfo) {
            CallCardPresenter p = (CallCardPresenter)this.presenterRef.get();
            if (p != null) {
                p.handlePhoto(callId, contactInfo);
            }

        }
    }

    /**
     * Mirrors updatePrimaryInfo for the secondary slot: hidden when empty or without contact info
     * yet, the conference title with the conference flag for a conference, otherwise the name with
     * its nameIsNumber flag, label, video flag and display name.
     */
    private void updateSecondaryInfo() {
        CallCardView view = (CallCardView) this.getModel();
        if (view != null) {
            if (this.secondaryCall == null) {
                view.updateSecondaryInfo(false, null, false, null, false, false, null);
            } else if (this.secondaryCall.isConference()) {
                view.updateSecondaryInfo(true, this.getConferenceTitle(), false, null, true, this.secondaryCall.isVideoStarted(), null);
            } else if (this.secondaryContactInfo != null) {
                String name = getPrimaryText(this.secondaryContactInfo);
                boolean nameIsNumber = name != null && name.equals(this.secondaryContactInfo.number);
                String sipCallerId = this.secondaryCall.getDisplayName();
                view.updateSecondaryInfo(true, name, nameIsNumber, this.secondaryContactInfo.label, false,
                        this.secondaryCall.isVideoStarted(), sipCallerId);
            } else {
                view.updateSecondaryInfo(false, null, false, null, false, false, null);
            }
        }
    }

    /**
     * Picks a call by a fixed preference: active-only, ringing, state nine, then, for the primary
     * lookup only, state seven and state eight, then state six and the second state-six call. A
     * candidate that is the same object as primary is skipped, and the result can be null.
     */
    private Call findNextCall(CallManager callManager, Call primary, boolean isSecondCall) {
        Call primCall = callManager.getActiveCallOnly();
        if (primCall == null || primCall == primary) {
            primCall = callManager.getRingingCall();
            if (primCall == null || primCall == primary) {
                primCall = callManager.getCallWithStateNine();
                if (primCall == null || primCall == primary) {

                    if (!isSecondCall) {
                        primCall = callManager.getCallWithStateSeven();
                        if (primCall != null && primCall != primary) {
                            return primCall;
                        }

                        primCall = callManager.getCallWithStateEight();
                        if (primCall != null && primCall != primary) {
                            return primCall;
                        }
                    }

                    primCall = callManager.getCallWithStateSix();
                    if (primCall == null || primCall == primary) {
                        primCall = callManager.getSecondCallWithStateSix();
                    }
                }
            }
        }

        return primCall;
    }

    /**
     * Conferences get no contact lookup, since their slot shows the conference title instead.
     */
    private void loadContactInfoIfNeeded(Call sipCall, boolean isPrimary) {
        if (sipCall != null && !sipCall.isConference()) {
            this.loadContactInfo(sipCall, isPrimary);
        }
    }

    /**
     * Starts an asynchronous lookup whose result returns through AvatarLoadCallback for the chosen
     * slot.
     */
    private void loadContactInfo(Call sipCall, boolean isPrimary) {
        ContactPhotoCache.getInstance(this.context).requestContactPhoto(sipCall, new AvatarLoadCallback(this, isPrimary));
    }

    /**
     * Stores contact info for one slot and redraws that slot; null clears it.
     */
    private void setContactInfo(ContactPhotoCache.ContactInfo info, boolean isPrimary) {
        if (isPrimary) {
            this.primaryContactInfo = info;
            this.updatePrimaryInfo();
        } else {
            this.secondaryContactInfo = info;
            this.updateSecondaryInfo();
        }

    }

    /**
     * Called only from onCallListChanged after its view check, so the model is not null-checked
     * here.
     */
    private void updatePrimaryIsConference() {
        this.primaryIsConference = this.isPrimaryConference();
        ((CallCardView) this.getModel()).setPrimaryIsConference(this.primaryIsConference);
    }

    private void updateConferenceListVisibility() {
        CallCardView view = (CallCardView) this.getModel();
        // A conference offers its participant list; while the held-call list is offered instead
        // (more held calls than the secondary slot shows), that list takes R.id.main.
        view.setConferenceListVisible(this.primaryIsConference && !this.shouldShowHeldCalls);
    }

    private boolean isPrimaryConference() {
        return this.primaryCall != null && this.primaryCall.isConference();
    }

    private void updateShowHeldCalls() {
        this.shouldShowHeldCalls = this.shouldShowHeldCallList();
        ((CallCardView) this.getModel()).setShowHeldCalls(this.shouldShowHeldCalls);
    }

    /**
     * Counts the active calls for which findConference throws CallCreationException. Without a
     * conference, the list shows for more than one such call and no pending swap; with the first
     * conference held and no active-only call, for more than one; held with an active call
     * present, for at least one; not held, for more than one. Example: a count of 1 shows the list
     * only in the held-with-active-call case.
     */
    private boolean shouldShowHeldCallList() {
        boolean showHeld;
        CallManager callManager = CallManager.getInstance();
        Collection<Call> calls = callManager.getActiveCalls();
        CallFactory conferenceManager = CallFactory.getInstance();
        int countBackgroundCalls = 0;
        for (Call call : calls) {
            try {
                conferenceManager.findConference(call);
            } catch (CallCreationException e) {
                countBackgroundCalls++;
            }
        }
        if (DBG) {
            Log2.debug("CallCardPresenter", Log2.format("shouldShowHeldCallList conferenceList.isEmpty()=%s",
                    Boolean.valueOf(conferenceManager.isEmpty())));
        }
        if (conferenceManager.isEmpty()) {
            showHeld = countBackgroundCalls > 1 && !this.swapPending;
        } else {
            Conference conference = conferenceManager.getFirstConference();
            // With no first conference, it is treated as not on hold.
            boolean isConferenceOnHold = conference != null ? conference.isOnHold() : false;
            if (DBG) {
                Log2.debug("CallCardPresenter", Log2.format("shouldShowHeldCallList isConferenceOnHold=%s countBackgroundCalls=%s",
                        Boolean.valueOf(isConferenceOnHold), Integer.valueOf(countBackgroundCalls)));
            }
            boolean z;
            if (callManager.getActiveCallOnly() == null && isConferenceOnHold) {
                if (countBackgroundCalls > 1) {
                    z = true;
                } else {
                    z = false;
                }
                showHeld = z;
            } else if (isConferenceOnHold) {
                if (countBackgroundCalls >= 1) {
                    z = true;
                } else {
                    z = false;
                }
                showHeld = z;
            } else {
                if (countBackgroundCalls > 1) {
                    z = true;
                } else {
                    z = false;
                }
                showHeld = z;
            }
        }
        return showHeld;
    }

    /**
     * True for zero or one active call; onCallListChanged looks up a secondary call only in that
     * case.
     */
    private boolean hasOneCall(CallManager callManager) {
        Collection<Call> calls = callManager.getActiveCalls();
        return calls.size() <= 1;
    }

    /**
     * Call info is shown for a primary whose state passes Call.isActiveState or is 7, excluding
     * states 3 and 4 and a call-state value of 3.
     */
    private boolean isDisplayableState(Call primaryCall, int newState) {
        return primaryCall != null && (Call.isActiveState(newState) || newState == 7)
                && newState != 3 && newState != 4
                && primaryCall.getCallState() != 3;
    }

    /**
     * Announces only when accessibility is enabled and the state moves into 5 or 2 from a
     * different value: 3 to 5 announces, 5 to 5 does not.
     */
    private void announceStateChange(int oldState, int newState) {
        AccessibilityManager accessibilityManager;
        if (this.context != null
                && (accessibilityManager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()
                && (oldState != 5 && newState == 5 || oldState != 2 && newState == 2)
                && this.getModel() != null) {
            ((CallCardView) this.getModel()).announceCallStateChange();
        }
    }

    /**
     * Raises the video request prompt once per primary call, tracked by reference in
     * pendingVideoRequestCall; while the activity is hidden, the dialog waits in pendingDialog for
     * onResume.
     */
    private void showVideoRequest() {
        DialogFragmentBase promptDialog;
        InCallActivity inCallActivity = (InCallActivity)this.context;
        if (this.primaryCall != this.pendingVideoRequestCall) {
            this.pendingVideoRequestCall = this.primaryCall;
            promptDialog = new VideoRequestDialog(this.context);
            if (inCallActivity.isVisible()) {
                promptDialog.show(inCallActivity.getFragmentManager());
            } else {
                this.pendingDialog = promptDialog;
            }
        }
    }

    /**
     * Unlike showVideoRequest, this builds a new dialog on every call, and a deferred one replaces
     * any dialog already waiting in pendingDialog.
     */
    private void showTransferRequest(Call call) {
        DialogFragmentBase promptDialog;
        InCallActivity inCallActivity = (InCallActivity)this.context;
        promptDialog = new CallTransferRequestDialog(call, this.context);
        if (inCallActivity.isVisible()) {
            promptDialog.show(inCallActivity.getFragmentManager());
        } else {
            this.pendingDialog = promptDialog;
        }
    }

    /**
     * View contract the presenter draws into; updatePrimaryInfo and updateSecondaryInfo receive
     * null texts to clear a slot, and updateCallState receives the primary's full state.
     */
    interface CallCardView extends CallView {
        void updatePrimaryInfo(String callerNumber,
                               String name,
                               boolean nameIsNumber,
                               String label,
                               Drawable photo,
                               boolean isRecording,
                               String sipCallerId);

        /**
         * hasDuration false clears the display; otherwise duration is the current time minus the
         * call timer's value.
         */
        void updateDuration(boolean hasDuration,
                            long duration);

        void updateSecondaryInfo(boolean show,
                                 String name,
                                 boolean nameIsNumber,
                                 String label,
                                 boolean isConference,
                                 boolean isVideoCall,
                                 String sipCallerId);

        void updateCallState(int state,
                             boolean isMuted,
                             boolean isOnHold,
                             int callState,
                             ErrorInfo errorInfo,
                             String accountName,
                             boolean isVideoCall,
                             boolean isConference,
                             boolean hasVideoSession,
                             CallSession videoSession);

        void setRecordingVisible(boolean isVisible);

        void setPrimaryAvatar(Drawable avatar);

        void setSecondaryVisible(boolean isVisible);

        void setShowHeldCalls(boolean show);

        void setConferenceHeld(boolean show);

        void setConferenceListVisible(boolean isVisible);

        void setPrimaryIsConference(boolean isConference);

        void setSecurityIcon(Drawable drawable);

        void setAudioRouteIcon(Drawable drawable);

        void setPrimaryVisible(boolean isVisible);

        /**
         * animate is passed as state != 3 from onCallListChanged and as true from onCallProgress.
         */
        void setCallInfoVisible(boolean isVisible, boolean animate);

        void announceCallStateChange();
    }
}
