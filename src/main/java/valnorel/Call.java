/*
 * Models one call: its id, caller details, capability bit mask, state handler, hold, mute and
 * video flags, plus one optional listener each for ring, conference, hold, mute, DTMF, recording
 * and video events. It keeps two separate state values, the handler state read by getState and the
 * int callState read by getCallState, and tells CallManager when callState changes. Hold, unhold
 * and answer submit tasks to a per-call AsyncExecutor. Starting and stopping video records timing
 * and sends analytics events, and startVideo launches a thread that polls CameraController for the
 * call's video start and stop.
 */
package valnorel;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valnorel.android.phone.ValnorelApp;

public final class Call implements Comparable, CallActions {

    /**
     * Evaluated once at class load from the app debug level; setStateHandler logs transitions only
     * when it is true.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private String callId;
    private String displayName;
    private String number;
    /**
     * Starts at 1 and takes the old handler's id each time setStateHandler replaces a non-null
     * handler.
     */
    private int previousState;
    /**
     * Read and written through isReady and setReady.
     */
    private boolean holdPending;
    /**
     * Becomes true the first time a handler with id 3 is set, and nothing in this class clears it.
     * isVideoEnabled returns this flag, not videoEnabled.
     */
    private boolean videoCapable = false;
    private boolean onHold = false;
    private boolean suppressVideoStart = false;
    private MediaChannelMap callStats;
    private boolean muted;
    private ErrorInfo extraInfo;
    private int callState;
    private CodecType callLog;
    private CallSession videoSession;
    private CallTimer callTimer = new CallTimer();
    private final TaskExecutor callExecutor = new AsyncExecutor();
    private CallStateHandler state;
    /**
     * Set by setVideoEnabled and returned by isVideoStarted.
     */
    private boolean videoEnabled = false;
    private long creationTime;
    private RingListener ringListener;
    private ConferenceListener conferenceListener;
    private HoldListener holdListener;
    private DtmfListener dtmfListener;
    private RecordingListener recordingListener;
    private VideoListener videoListener;
    private MuteListener muteListener;
    protected RegisteredUser contactInfo;
    private long videoStartTime;
    private final Context context;

    private CameraController callHistory;

    private final CallSoundController callNotifier;
    private int capabilities;

    public Call(Context context, String callId, String displayName, String number,
                RegisteredUser contactInfo, int capabilities) {
        this.previousState = 1;
        this.callHistory = CameraController.getInstance();
        this.callId = callId;
        this.displayName = displayName;
        this.number = number;
        this.contactInfo = contactInfo;
        this.context = context;
        this.capabilities = capabilities;
        callStats = new MediaChannelMap();
        creationTime = System.currentTimeMillis();
        callNotifier = new CallSoundController(context, this);
    }

    public void setCallListener(MuteListener callListener) {
        muteListener = callListener;
    }

    public void setSuppressVideoStart(boolean shouldSuppressVideoStart) {
        suppressVideoStart = shouldSuppressVideoStart;
    }

    /**
     * Writes callState 3 directly, bypassing setCallState, which ignores 3. It then reports
     * removal and an update to CallManager, in that order.
     */
    public void removeFromManager() {
        callState = 3;
        CallManager cm = CallManager.getInstance();
        cm.notifyCallRemoved(this);
        cm.updateCall(this);
    }

    public CallTimer getCallTimer() {
        return callTimer;
    }

    public boolean isConference() {
        // Handler id 9 marks a conference. A null handler counts as no conference, whereas
        // getState would throw.
        return state != null && state.getId() == 9;
    }

    public RegisteredUser getContactInfo() {
        return contactInfo;
    }

    public boolean can(final int capability) {
        return can(capabilities, capability);
    }

    public MediaChannelMap getCallStats() {
        return callStats;
    }

    public boolean isVideoEnabled() {
        return videoCapable;
    }

    public long getDuration() {
        // A timer base of 0 means the call is untimed and yields 0. Otherwise the result is the
        // milliseconds elapsed since that base. Example: base 10000 and now 25000 give 15000.
        if (callTimer.getElapsedRealtime() != 0L) {
            return SystemClock.elapsedRealtime() - callTimer.getElapsedRealtime();
        }
        return 0;
    }

    /**
     * Fires the ring listener; runStateListener below fires the conference listener.
     */
    public void runConferenceListener() {
        if (ringListener != null) {
            ringListener.onRingEvent();
        }
    }

    public void runStateListener() {
        if (conferenceListener != null) {
            conferenceListener.onConferenceEvent();
        }
    }

    public void runHoldListener() {
        if (holdListener != null) {
            holdListener.onHoldEvent();
        }
    }

    public void runMuteListener() {
        if (muteListener != null) {
            muteListener.onMuteEvent();
        }
    }

    public void runDtmfListener() {
        if (dtmfListener != null) {
            // Fires onZrtpSuccess on the listener set by setDtmfListener.
            dtmfListener.onZrtpSuccess();
        }
    }

    public void runRecordingListener() {
        if (recordingListener != null) {
            recordingListener.onRecordingEvent();
        }
    }

    public void runVideoListener() {
        if (videoListener != null) {
            videoListener.onVideoEvent();
        }
    }

    static class CallLock {
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof Call) {
            Call call = (Call) other;
            return call.getId().equals(getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return callId != null ? callId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "callId=" + getId() + "; number=" + getNumber() + "; state="
                + getState();
    }

    /**
     * Throws NullPointerException until setStateHandler has been called at least once.
     */
    public synchronized int getState() {
        return state.getId();
    }

    /**
     * Synchronized with getState, so readers see either the old or the new handler. A handler id
     * of 3 also sets videoCapable.
     */
    public synchronized void setStateHandler(CallStateHandler state) {
        if (this.state != null) {
            previousState = this.state.getId();
        }
        if (DBG) {
            Log2.debug("Call", Log2.format("id=%s, prevState=%s, state=%s",
                    callId, previousState, state));
        }
        this.state = state;
        if (state.getId() == 3) {
            videoCapable = true;
        }
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Any argument that is not a Call throws ClassCastException.
        Call callAnother = (Call) another;
        return compareCallIds(callAnother);
    }

    public int compareCallIds(@NonNull Call another) {
        // Sorts by numeric id in descending order, so both ids must parse as integers. Example:
        // this id 5 and other id 7 give 7 - 5 = 2, so this call sorts after the other.
        return Integer.parseInt(another.getId()) - Integer.parseInt(callId);
    }

    /**
     * setVideoEnabled notifies CallManager before the poller starts and before timing begins.
     */
    public void startVideo() {
        setVideoEnabled(true);
        (new CallPoller()).start();
        // Callers often set the flag first, so an unset start time marks a video not yet timed.
        if (videoStartTime == 0L) {
            AppUtils.sendEvent("A Call Category", "A Video Call Event", "A Video Call");
            videoStartTime = SystemClock.elapsedRealtime();
        }
    }

    class CallPoller extends Thread {
        private CallPoller() {
        }

        @Override
        public void run() {
            boolean isInitVideo = false;
            boolean isStop = false;
            // Loops until both start and stop have been seen, or until the id is -1. Each flag is
            // polled only until it first turns true, with a 5 ms sleep between rounds, and
            // interrupts do not end the loop.
            while (!isInitVideo || !isStop) {
                int id = Integer.parseInt(Call.this.getId());
                if (id == -1) {
                    break;
                }
                if (!isInitVideo) {
                    isInitVideo = Call.this.callHistory.isStarted(id);
                }
                if (!isStop) {
                    isStop = Call.this.callHistory.isStopped(id);
                }
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public boolean isVideoStarted() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        CallManager.getInstance().updateCall(this);
    }

    public CallSoundController getCallNotifier() {
        return callNotifier;
    }

    public CallSession getVideoSession() {
        // Created on first request and reused after that. hasVideoSession never creates one and
        // treats a session in state 0 as absent.
        if (videoSession == null) {
            videoSession = new CallSession(this);
        }
        return videoSession;
    }

    public boolean hasVideoSession() {
        return videoSession != null && videoSession.getState() != 0;
    }

    /**
     * The new call shares this call's context, contact info and capabilities but gets fresh state,
     * timer, executor and listeners.
     */
    public Call createSimilar(String callId, String displayName, String number) {
        return new Call(context, callId, displayName, number, contactInfo, capabilities);
    }

    @Override
    public void hold() {
        // Submits only when not already on hold; onHold itself changes only through setOnHold.
        if (!isOnHold()) {
            callExecutor.submit(new CallEndAction(this));
        }
    }

    @Override
    public void unhold() {
        if (isOnHold()) {
            callExecutor.submit(new CallAnswerAction(this));
        }
    }

    @Override
    public void answer() {
        // A CallRejectHandler runs synchronously against CallManager before the prepare task is
        // queued on this call's executor.
        CallRejectHandler rejectHandler = new CallRejectHandler();
        rejectHandler.handle(CallManager.getInstance(), this);
        callExecutor.submit(new CallPrepareAction(this));
    }


    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Any shared bit counts. Example: capabilities 6 with capability 2 give 2, so true; with
     * capability 1 they give 0, so false.
     */
    public static boolean can(int capabilities, int capability) {
        return (capabilities & capability) != 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return callId;
    }

    public String getNumber() {
        return number;
    }

    int getPreviousState() {
        return previousState;
    }

    boolean isReady() {
        return holdPending;
    }

    void setReady(boolean holdPending) {
        this.holdPending = holdPending;
    }

    public ErrorInfo getExtraInfo() {
        // The stored info is returned only in handler states 8 and 1. Any other state yields a new
        // ErrorInfo(0), and a null handler throws.
        if ((state.getId() == 8) || (state.getId() == 1)) {
            return extraInfo;
        }
        return new ErrorInfo(0);
    }

    public void setExtraInfo(ErrorInfo info) {
        extraInfo = info;
    }

    int getCallState() {
        return callState;
    }

    void setCallState(int callState) {
        // The value 3 is ignored here; only removeFromManager writes it. CallManager is notified
        // only when the new value differs from the old one.
        if (callState != 3) {
            boolean isStateChanged = this.callState != callState;
            this.callState = callState;
            if (isStateChanged) {
                CallManager.getInstance().notifyCallEvent(this, callState);
            }
        }
    }

    public CodecType getCallLog() {
        return callLog;
    }

    public void setCallLog(CodecType callLog) {
        this.callLog = callLog;
    }

    boolean shouldStartVideo() {
        // True only when videoCapable is set, the timer still reads 0 and setSuppressVideoStart
        // has not turned starting off.
        return isVideoEnabled() && callTimer.getTime() == 0L && !suppressVideoStart;
    }

    long getCreationTime() {
        return creationTime;
    }

    static boolean sameCallId(Call call1, Call call2) {
        // Two nulls match and one null does not. Two non-null calls compare ids, so the first
        // call's id must be non-null.
        if (call1 == null && call2 == null) {
            return true;
        } else if (call1 == null || call2 == null) {
            return false;
        } else {
            return call1.getId().equals(call2.getId());
        }
    }

    static boolean sameNumber(Call call1, Call call2) {
        if (call1 == null && call2 == null) {
            return true;
        } else if (call1 == null || call2 == null) {
            return false;
        } else {
            // TextUtils.equals treats two null numbers as equal.
            return TextUtils.equals(call1.getNumber(), call2.getNumber());
        }
    }

    void setRingListener(RingListener ringListener) {
        this.ringListener = ringListener;
    }

    void setConferenceListener(ConferenceListener callStateListener) {
        this.conferenceListener = callStateListener;
    }

    void setHoldListener(HoldListener listener) {
        this.holdListener = listener;
    }

    void setDtmfListener(DtmfListener dtmfListener) {
        this.dtmfListener = dtmfListener;
    }

    void setRecordingListener(RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public static CallActions resolveCallable(Call call) {
        CallActions callable;
        // Handler state 9 resolves to the conference found by CallFactory. If the lookup throws
        // CallCreationException, the call itself is used.
        if (call.getState() == 9) {
            CallFactory mgr = CallFactory.getInstance();
            Conference conferenceCall;
            try {
                conferenceCall = mgr.findConference(call);
                callable = conferenceCall;
            } catch (CallCreationException e) {
                callable = call;
            }
        } else {
            callable = call;
        }
        return callable;
    }

    interface RingListener {
        void onRingEvent();
    }

    interface ConferenceListener {
        void onConferenceEvent();
    }

    interface HoldListener {
        void onHoldEvent();
    }

    interface MuteListener {
        void onMuteEvent();
    }

    interface DtmfListener {
        void onZrtpSuccess();
    }

    interface RecordingListener {
        void onRecordingEvent();
    }

    interface VideoListener {
        void onVideoEvent();
    }

    static boolean isActiveState(int state) {
        boolean isActive;
        // Handler ids 2 to 6, 9 and 10 count as active; any other id, such as 1, 7 or 8, does not.
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
                isActive = true;
                break;
            default:
                isActive = false;
                break;
        }
        return isActive;
    }

    /**
     * The timing sent is measured from videoStartTime. Resetting it to 0 afterwards lets the next
     * startVideo record a fresh start and event.
     */
    void stopVideo(boolean enabled) {
        setVideoEnabled(enabled);
        // The id must parse as an integer.
        callHistory.markVideoStopped(Integer.parseInt(getId()));
        AppUtils.sendTiming("A Call Category", SystemClock.elapsedRealtime() -
                videoStartTime, "A Video Calls Time", "A Video Call");
        videoStartTime = 0L;
    }

}
