/*
 * Coordinates the in-call screen: it listens to the CallManager, reduces the call list to an
 * integer state (getCallState yields 1 to 5), and fans that state out to registered listeners and
 * helpers. setUp must run first; it wires the helpers and listeners and registers this object with
 * the CallManager, whose onAttached, onCallAdded and onCallStateChanged callbacks then drive
 * computeCallState. computeCallState decides whether to launch InCallActivity, resume a call, or
 * finish the UI and reset. The activity attaches through registerActivity and detaches through
 * unsetActivity, and reset drops all wiring only once tearDown has run, no activity is attached
 * and the state is 1.
 */
package valnorel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import com.voxsun.www.R;
import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.util.MaterialColorMapUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class InCallPresenter implements CallManager.CallStateListener, CircularRevealFragment.RevealListener {

    /**
     * Read once at class load; the debug logging in onCallStateChanged runs only if the app's
     * debug level was at least 1 then.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private static InCallPresenter instance;
    /**
     * Copy-on-write list: onCallAdded iterates a snapshot, so a listener may add or remove
     * listeners while being notified, and listeners are called in registration order.
     */
    private final List<CallListener> callListeners = new CopyOnWriteArrayList<>();
    private CallManager callList;
    private CallEventReceiver audioHelper;
    private CallRecordingReceiver ringtoneHelper;
    private ContactPhotoCache callCache;
    private CallNotifier missedCallNotifier;
    private CallHistoryRecorder callLogWriter;
    private ProximitySensorController uiController;
    private AudioRouteManager notificationHelper;
    private InCallActivity activity;
    private MaterialColorMapUtils.MaterialPalette palette;
    private Context context;
    private AnswerPresenter listenerDelegate = new AnswerPresenter();
    /**
     * Set by onAttached while the call card is busy; refreshUi replays onAttached only while this
     * is true.
     */
    private boolean pendingUpdate = false;
    /**
     * Last value returned by computeCallState; it starts at 0 until the first update, while
     * getCallState yields only 1 to 5, with 1 meaning none of the CallManager lookups found a
     * call.
     */
    private int callState;
    private AudioQualityManager screenHelper;
    /**
     * Created lazily by getPendingNumbers.
     */
    private Set<Integer> pendingNumbers = null;
    private ListenerRegistry lazyHelper = null;
    /**
     * Captured by updateConfigChangeState when the screen goes off or locked; while true,
     * notifyScreenStateChange leaves the foreground flag untouched.
     */
    private boolean configChanging = false;
    private boolean fullscreen = false;
    /**
     * Guards setUp against wiring twice and gates reset, which clears the wiring only after
     * tearDown has set this back to false.
     */
    private boolean initialized = false;
    private final Set<CallStateListener> callStateListeners = CollectionUtils.newSet();
    private final Set<AudioRouteListener> audioRouteListeners = CollectionUtils.newSet();
    private final Set<ScreenListener> screenListeners = CollectionUtils.newSet();
    private final Set<FullscreenListener> fullscreenListeners = CollectionUtils.newSet();
    private final Set<UiListener> uiListeners = CollectionUtils.newSet();
    /**
     * Receives the connect and release actions built by answerCall and declineCall.
     */
    private TaskExecutor actionQueue = new DirectExecutor();

    private InCallPresenter() {
    }

    public static boolean isConnectedCall(Call call) {
        return call != null && ValnorelApp.getInstance().callManager.isConnected();
    }

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized InCallPresenter getInstance() {
        if (instance == null) {
            instance = new InCallPresenter();
        }

        return instance;
    }

    /**
     * On the first call, creates the event and recording receivers, stores the collaborators,
     * registers this presenter, the quality manager and the optional call-log writer with
     * callList, and adds the wake-lock, proximity, Wi-Fi, music-mute and media-pause controllers
     * as state listeners. Later calls before tearDown only check through Preconditions that
     * context, callList and notificationHelper are the same instances; the other arguments are
     * ignored.
     */
    public void setUp(Context context, CallManager callList, AudioRouteManager notificationHelper, CallNotifier missedCallNotifier, ContactPhotoCache callCache, ProximitySensorController uiController, AudioQualityManager screenHelper) {
        boolean haveCallLogWritePermissions = true;
        if (this.initialized) {
            Preconditions.checkState(this.context == context);
            Preconditions.checkState(this.callList == callList);
            Preconditions.checkState(this.notificationHelper == notificationHelper);
        } else {
            this.audioHelper = new CallEventReceiver(context);
            this.ringtoneHelper = new CallRecordingReceiver(context);

            // A null context fails here only after the two receivers above were already built from
            // it.
            Preconditions.checkNotNull(context);
            this.context = context;

            this.callCache = callCache;
            this.missedCallNotifier = missedCallNotifier;
            addCallStateListener(this.missedCallNotifier);

            this.notificationHelper = notificationHelper;
            this.uiController = uiController;
            addCallStateListener(this.uiController);

            addCallListener(this.listenerDelegate);
            addScreenListener(this.listenerDelegate);

            this.callList = callList;
            this.initialized = true;
            this.callList.addListener(this);
            this.screenHelper = screenHelper;
            this.callList.addListener(screenHelper);

            // The call-log writer is attached only when the call log is readable and the
            // write_in_call_logs resource is true; otherwise callLogWriter stays null, which reset
            // checks before removing it.
            haveCallLogWritePermissions = ValnorelApp.getInstance().isCallLogReadable() && context.getResources().getBoolean(R.bool.write_in_call_logs);
            if (haveCallLogWritePermissions) {
                this.callLogWriter = new CallHistoryRecorder(context);
                this.callList.addListener(this.callLogWriter);
            }

            // tearDown undoes this attachment through ForegroundCallObserver.tearDown.
            ForegroundCallObserver.getInstance().attach(this);

            // The wake-lock and music-mute controllers get both list-level state changes from
            // onAttached and per-call updates from onCallAdded.
            WakeLockController wakeLockController = new WakeLockController(context);
            addCallStateListener(wakeLockController);
            addCallListener(wakeLockController);

            addCallStateListener(new ProximityCallListener());

            addCallStateListener(new WifiLockController(context));

            MusicMuteController musicMuteController = new MusicMuteController(context);
            addCallStateListener(musicMuteController);
            addCallListener(musicMuteController);

            addCallStateListener(new MediaPauseController(context));
        }
    }

    public void addCallStateListener(CallStateListener callStateListener) {
        this.callStateListeners.add(callStateListener);
    }

    public void addCallListener(CallListener listener) {
        Preconditions.checkNotNull(listener);
        this.callListeners.add(listener);
    }

    public void addScreenListener(ScreenListener screenListener) {
        this.screenListeners.add(screenListener);
    }

    public MaterialColorMapUtils.MaterialPalette getPalette() {
        return this.palette;
    }

    /**
     * The palette is rebuilt first, so getPalette stays current even without an activity; the task
     * description is set only on API 23 and later, using the status bar color in landscape and the
     * palette's secondaryColor otherwise.
     */
    public void updateTaskDescription(Context ctx) {
        this.palette = this.createPalette(ctx);
        if (this.activity != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                Resources res = this.activity.getResources();
                int taskColor = this.activity.isLandscape() ? res.getColor(R.color.statusbar_background_color, null) : palette.secondaryColor;
                ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(res.getString(R.string.notification_ongoing_call), null, taskColor);
                this.activity.setTaskDescription(description);
            }
        }
    }

    /**
     * Builds the palette from the theme's primary_light and primary_dark colors, passed in that
     * order.
     */
    public MaterialColorMapUtils.MaterialPalette createPalette(Context ctx) {
        int color = ThemeColorResolver.getInstance().getColor(R.color.primary_light);
        int navbarColor = ThemeColorResolver.getInstance().getColor(R.color.primary_dark);
        return new MaterialColorMapUtils.MaterialPalette(color, navbarColor);
    }

    /**
     * When the reveal animation ends, shows and refreshes the call card, then removes the reveal
     * fragment through the activity's own support fragment manager; with no activity attached
     * nothing happens.
     */
    @Override
    public void onRevealFinished(FragmentManager fragmentManager) {
        if (this.activity != null) {
            this.activity.setCallCardVisible(true);

            CallCardFragment callCardFragment = this.activity.getCallCardFragment();
            if (callCardFragment != null) {
                callCardFragment.refresh();
            }

            CircularRevealFragment.hide(this.activity.getSupportFragmentManager());
        }
    }

    /**
     * A non-null activity replaces the current one, and onAttached runs only if none was attached
     * before; if the state is already 1 the UI is finished and the method returns before
     * onAttached. Null detaches, re-runs onAttached with the current call list and then calls
     * reset, which releases the wiring only after tearDown and in state 1.
     */
    public void setActivity(InCallActivity activity) {
        boolean isActivityResumedFromlockscreen = false;
        boolean updateListeners = false;

        if (activity != null) {
            updateListeners = this.activity == null;

            this.activity = activity;
            if (VersionCheck.isAtLeastLollipop()) {
                this.activity.setExcludeFromRecents(false);
            }

            // Shows the error of the call returned by getCallWithStateEight on the newly attached
            // activity, through the same state-8 check that showDisconnectCause applies.
            if (this.callList != null && this.callList.getCallWithStateEight() != null) {
                this.showDisconnectCause(this.callList.getCallWithStateEight());
            }


            if (this.callState == 1) {
                // no calls left, close the in-call UI
                this.finishInCallUi();
                return;
            }
        } else {
            this.activity = null;
            updateListeners = true;
            isActivityResumedFromlockscreen = true;
        }

        if (updateListeners) {
            this.onAttached(this.callList);
        }

        if (isActivityResumedFromlockscreen) {
            this.reset();
        }
    }

    /**
     * Only the attached instance detaches: an older activity calling this after a newer one
     * registered leaves the newer one in place.
     */
    public void unsetActivity(InCallActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Cannot unregister activity with null");
        } else if (this.activity != null && this.activity == activity) {
            this.setActivity(null);
        }
    }

    /**
     * Must follow setUp, since audioHelper and ringtoneHelper are dereferenced here and only
     * recreated by setUp. Clearing initialized first lets reset release the wiring, but only if no
     * activity is attached and the state is 1; tearDown during a call in state 3 leaves every
     * listener registered.
     */
    public void tearDown() {
        this.initialized = false;

        this.reset();
        ForegroundCallObserver.getInstance().tearDown();

        this.audioHelper.tearDown();
        this.ringtoneHelper.tearDown();

        this.audioHelper = null;
        this.ringtoneHelper = null;
    }

    public void removeCallStateListener(CallStateListener callStateListener) {
        if (callStateListener != null) {
            this.callStateListeners.remove(callStateListener);
        }
    }

    @Override
    public void onCallAdded(Call call) {
        // Every added call requests state 2, but computeCallState may return the old state, for
        // example when tryResumeCall finishes the activity; call listeners then receive the old
        // and resulting state even when they are equal.
        int newCallState = this.computeCallState(2);
        int existingCallState = this.callState;
        this.callState = newCallState;
        Iterator callListenerIterator = this.callListeners.iterator();

        while (callListenerIterator.hasNext()) {
            CallListener callListener = (CallListener) callListenerIterator.next();
            callListener.onCallUpdated(existingCallState, this.callState, call);
        }


    }

    @Override
    public void onAttached(CallManager calls) {
        // While the call card reports busy, the update is deferred through pendingUpdate and
        // replayed by refreshUi; a null call list is ignored and leaves pendingUpdate unchanged.
        if (this.activity != null && this.activity.getCallCardFragment() != null && this.activity.getCallCardFragment().isCardBusy()) {
            this.pendingUpdate = true;
        } else if (calls != null) {
            this.pendingUpdate = false;
            int newCallState = this.getCallState(calls);
            int existingCallState1 = this.callState;
            newCallState = this.computeCallState(newCallState);
            this.callState = newCallState;

            // The audio mode is posted only on a real state change, whereas the state listeners
            // below are notified on every pass.
            if (existingCallState1 != this.callState) {
                this.notificationHelper.postSetMode(this.context, this.callState);
            }

            Iterator hasEnabledCalls = this.callStateListeners.iterator();

            while (hasEnabledCalls.hasNext()) {
                CallStateListener hasActiveOrHoldingCall = (CallStateListener) hasEnabledCalls.next();
                hasActiveOrHoldingCall.onCallListChanged(existingCallState1, this.callState, calls);
            }

            boolean hasEnabledCalls1 = false;
            // Keyguard dismissal is requested only while there is a primary call or a call from
            // getCallWithStateFive.
            if (this.hasLiveActivity()) {
                hasEnabledCalls1 = calls.getPrimaryCall() != null || calls.getCallWithStateFive() != null;
                this.activity.setDismissKeyguard(hasEnabledCalls1);
            }

        }
    }

    @Override
    public void onCallRemoved(Call call) {
    }

    @Override
    public void onCallStateChanged(Call call) {
        if (DBG) {
            Log2.debug("InCallPresenter", "onDisconnect call state: " + call.getState());
            Log2.debug("InCallPresenter", "onDisconnect call id: " + call.getId());
            Log2.debug("InCallPresenter", "onDisconnect Disconnect Cause: " + call.getExtraInfo().getCode());
        }

        // The disconnect error is shown before onAttached because a change to state 1 there
        // finishes the activity, after which hasLiveActivity is false and the error would be
        // skipped.
        this.showDisconnectCause(call);
        this.onAttached(this.callList);

        // Overrides whatever dismissal onAttached just requested, so after any call state change
        // the keyguard is not dismissed.
        if (this.hasLiveActivity()) {
            this.activity.setDismissKeyguard(false);
        }

        // With no primary call left, notificationHelper resets the audio.
        if (this.callList.getPrimaryCall() == null) {
            this.notificationHelper.resetAudio(this.context);
        }

        // Contacts are watched only when the show_missed_calls_notification resource is on and the
        // call's shouldStartVideo returns true.
        if (this.context.getResources().getBoolean(R.bool.show_missed_calls_notification) && call.shouldStartVideo()) {
            this.missedCallNotifier.watchContact(call);
        }

    }

    /**
     * Checks the lookups in priority order and returns on the first match: getCallWithStateThree
     * gives 2, getCallWithStateFiveOnly 4, getCallWithStateFive 5, an active-only call or a call
     * in state six, seven, eight or nine gives 3, and otherwise, including a null list, 1. For
     * example a list holding both a state-three call and an active call yields 2, because the
     * first lookup wins.
     */
    public int getCallState(CallManager calls) {
        return calls != null && calls.getCallWithStateThree() != null ? 2 : (calls != null && calls.getCallWithStateFiveOnly() != null ? 4 : (calls != null && calls.getCallWithStateFive() != null ? 5 : (calls != null && (calls.getActiveCallOnly() != null || calls.getCallWithStateNine() != null || calls.getCallWithStateSix() != null || calls.getCallWithStateEight() != null || calls.getCallWithStateSeven() != null) ? 3 : 1)));
    }

    public boolean isActivityVisible() {
        return this.hasLiveActivity() && this.activity.isVisible();
    }

    public boolean hasLiveActivity() {
        // isDestroyed exists only from API 17, so older releases fall back to checking isFinishing
        // alone.
        return VersionCheck.isAtLeastJellyBeanMr1() ? ActivityStateUtils.isActivityAlive(this.activity) : this.activity != null && !this.activity.isFinishing();
    }

    public boolean isCallCardVisible() {
        return this.activity != null && this.activity.getCallCardFragment() != null && this.activity.getCallCardFragment().isVisible();
    }

    /**
     * Uses the context stored by setUp, which reset sets back to null.
     */
    public void startInCallActivity(boolean showDialpad, boolean newOutgoingCall) {
        Intent intent = this.createInCallIntent(showDialpad, newOutgoingCall);

        this.context.startActivity(intent);
    }

    /**
     * The show_dialpad extra is added only when true, while new_outgoing_call is always present.
     */
    public Intent createInCallIntent(boolean showDialpad, boolean newOutgoingCall) {
        Intent intent = new Intent("android.intent.action.MAIN", null);

        intent.setFlags(268697600);
        intent.setClass(this.context, InCallActivity.class);

        if (showDialpad) {
            intent.putExtra("InCallActivity.show_dialpad", true);
        }

        intent.putExtra("InCallActivity.new_outgoing_call", newOutgoingCall);
        return intent;
    }

    /**
     * Acts only in state 1; reset then releases the wiring only if tearDown has already run and no
     * activity is attached.
     */
    public void resetIfIdle() {
        if (this.callState == 1) {
            this.finishInCallUi();
            this.reset();
        }

    }

    public void addAudioRouteListener(AudioRouteListener listener) {
        Preconditions.checkNotNull(listener);
        this.audioRouteListeners.add(listener);
    }

    public void removeAudioRouteListener(AudioRouteListener listener) {
        if (listener != null) {
            this.audioRouteListeners.remove(listener);
        }

    }

    public void addFullscreenListener(FullscreenListener listener) {
        Preconditions.checkNotNull(listener);
        this.fullscreenListeners.add(listener);
    }

    public void removeFullscreenListener(FullscreenListener listener) {
        if (listener != null) {
            this.fullscreenListeners.remove(listener);
        }

    }

    public void addUiListener(UiListener listener) {
        Preconditions.checkNotNull(listener);
        this.uiListeners.add(listener);
    }

    public void removeUiListener(UiListener listener) {
        if (listener != null) {
            this.uiListeners.remove(listener);
        }

    }

    /**
     * Refreshes the missed-call notification and the proximity hold, records the config-change
     * state when screenOnUnlocked is false, then forwards the flag to every screen listener,
     * including the AnswerPresenter added in setUp.
     */
    public void notifyScreenState(boolean screenOnUnlocked) {
        if (this.missedCallNotifier != null) {
            this.missedCallNotifier.updateNotification(this.callList);
        }

        if (this.uiController != null) {
            this.uiController.setProximityHold(screenOnUnlocked);
        }

        if (!screenOnUnlocked) {
            this.updateConfigChangeState();
        }

        Iterator screenListenerIterator = this.screenListeners.iterator();

        while (screenListenerIterator.hasNext()) {
            ScreenListener screenListener = (ScreenListener) screenListenerIterator.next();
            screenListener.onScreenStateChanged(screenOnUnlocked);
        }

    }

    public void refreshUi() {
        if (this.pendingUpdate) {
            this.onAttached(this.callList);
        }

    }

    /**
     * Synchronized lazy creation; the registry keeps the context that was set when it was first
     * requested.
     */
    public ListenerRegistry getLazyHelper() {
        synchronized (this) {
            if (this.lazyHelper == null) {
                this.lazyHelper = new ListenerRegistry(this.context);
            }

            return this.lazyHelper;
        }
    }

    /**
     * Without a call list, that is before setUp or after a full reset, only the call notifications
     * are cancelled; otherwise the call from getCallWithStateThree is connected through
     * actionQueue and the in-call activity is launched, and with no such call nothing happens.
     */
    public void answerCall(Context ctx) {
        if (this.callList == null) {
            CallNotifier.cancelCallNotifications(ctx);
        } else {
            Call call = this.callList.getCallWithStateThree();
            if (call != null) {
                CallConnectAction action = new CallConnectAction(call);
                this.actionQueue.submit(action);
                this.startInCallActivity(false, false);
            }
        }
    }

    /**
     * Same fallback as answerCall, but submits a release action and launches no UI.
     */
    public void declineCall(Context ctx) {
        if (this.callList == null) {
            CallNotifier.cancelCallNotifications(ctx);
        } else {
            Call call = this.callList.getCallWithStateThree();
            if (call != null) {
                CallReleaseAction action = new CallReleaseAction(call);
                actionQueue.submit(action);
            }
        }
    }

    /**
     * With no call list, notifications are cancelled only when missedCallNotifier is also null;
     * otherwise the call from getCallWithStateFive is chosen, falling back to the primary call.
     */
    public void endCall(Context ctx) {
        if (this.callList == null) {
            if (this.missedCallNotifier == null) {
                CallNotifier.cancelCallNotifications(ctx);
            }
        } else {
            Call callToEnd = this.callList.getCallWithStateFive();
            if (callToEnd == null) {
                callToEnd = this.callList.getPrimaryCall();
            }

            if (callToEnd != null) {
                CallActions callable = Call.resolveCallable(callToEnd);
                callable.answer();
            }
        }
    }

    /**
     * holdCall and unholdCall both act on the call from getCallWithStateThreeOnly and fall back to
     * cancelling notifications when no call list is set.
     */
    public void holdCall(Context ctx) {
        if (this.callList == null) {
            CallNotifier.cancelCallNotifications(ctx);
        } else {
            Call callToHold = this.callList.getCallWithStateThreeOnly();
            if (callToHold != null) {
                callToHold.setVideoEnabled(true);
                callToHold.setCallState(0);
                callToHold.startVideo();
            }
        }
    }

    public void unholdCall(Context ctx) {
        if (this.callList == null) {
            CallNotifier.cancelCallNotifications(ctx);
        } else {
            Call callToUnhold = this.callList.getCallWithStateThreeOnly();
            if (callToUnhold != null) {
                callToUnhold.setCallState(0);
            }
        }
    }

    public int getCurrentCallState() {
        return this.callState;
    }

    public ProximitySensorController getUiController() {
        return this.uiController;
    }

    public void notifyAudioRoute(int audioMode) {
        Iterator audioRouteIterator = this.audioRouteListeners.iterator();

        while (audioRouteIterator.hasNext()) {
            AudioRouteListener audioRouteListener = (AudioRouteListener) audioRouteIterator.next();
            audioRouteListener.onAudioRouteChanged(audioMode);
        }

    }

    public void removeCallListener(CallListener callStateListener) {
        if (callStateListener != null) {
            this.callListeners.remove(callStateListener);
        }
    }

    public void setDialpadVisible(boolean visible) {
        if (this.activity != null) {
            this.activity.setConferenceVisible(visible);
        }

    }

    public void setAnswerScreenVisible(boolean visible) {
        if (this.activity != null) {
            this.activity.setHeldCallListVisible(visible);
        }

    }

    public void dismissMissedCalls() {
        if (this.missedCallNotifier != null) {
            this.missedCallNotifier.clearMissedCallCount();
        }

    }

    public boolean isFullscreen() {
        return this.fullscreen;
    }

    /**
     * Listeners hear only real changes here, while toggleFullscreen always notifies, even when
     * nothing else changed.
     */
    public void setFullScreen(boolean isFullscreen) {
        if (this.fullscreen != isFullscreen) {
            this.fullscreen = isFullscreen;
            this.notifyFullscreenChanged(this.fullscreen);
        }

    }

    public void notifyFullscreenChanged(boolean isFullscreen) {
        Iterator fullscreenListenerIterator = this.fullscreenListeners.iterator();

        while (fullscreenListenerIterator.hasNext()) {
            FullscreenListener fullscreenListener = (FullscreenListener) fullscreenListenerIterator.next();
            fullscreenListener.onFullscreenChanged(isFullscreen);
        }

    }

    public boolean toggleFullscreen() {
        this.fullscreen = !this.fullscreen;
        this.notifyFullscreenChanged(this.fullscreen);
        return this.fullscreen;
    }

    /**
     * Clearing FLAG_KEEP_SCREEN_ON lets the screen time out, adding it keeps the screen on while
     * the window is shown; with no activity nothing changes.
     */
    public void setAllowScreenOff(boolean allowScreenOff) {
        if (this.activity != null) {
            Window window = this.activity.getWindow();

            if (allowScreenOff) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

    }

    /**
     * Created on first use and returned by reference, so all callers share and mutate one set;
     * reset does not clear it.
     */
    public Set<Integer> getPendingNumbers() {
        if (this.pendingNumbers == null) {
            this.pendingNumbers = new HashSet<>();
        }

        return this.pendingNumbers;
    }

    /**
     * onConnectionLost and onTimeout both mark the call UI as foreground, unless a configuration
     * change is in progress.
     */
    public void onConnectionLost() {
        this.notifyScreenStateChange(true);
    }

    public void onTimeout() {
        this.notifyScreenStateChange(true);
    }

    /**
     * Without an activity the flag stays false, so foreground updates go through.
     */
    public void updateConfigChangeState() {
        this.configChanging = false;
        if (this.activity != null) {
            this.configChanging = this.activity.isChangingConfigurations();
        }

    }

    InCallActivity getActivity2() {
        return this.activity;
    }

    AnswerPresenter getListenerDelegate() {
        return this.listenerDelegate;
    }

    /**
     * Null is rejected because setActivity treats null as detaching.
     */
    public void registerActivity(InCallActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Cannot register activity with null");
        } else {
            this.setActivity(activity);
        }
    }

    /**
     * Screen-off handling is always disabled; the full release runs only when no activity is
     * attached, tearDown has cleared initialized and callState is 1. Listeners are removed from
     * callList before it is nulled and every listener collection is emptied, so a later setUp,
     * allowed because initialized is false, rebuilds the wiring from scratch.
     */
    private void reset() {
        boolean releaseNeeded = this.activity == null && !this.initialized && this.callState == 1;
        if (this.uiController != null) {
            this.uiController.disableScreenOff();
        }

        if (releaseNeeded) {
            this.configChanging = false;
            if (this.callCache != null) {
                this.callCache.clearCache();
            }

            this.callCache = null;
            if (this.uiController != null) {
                this.removeCallStateListener(this.uiController);
                this.uiController.tearDown();
            }

            this.uiController = null;
            this.notificationHelper = null;

            if (this.missedCallNotifier != null) {
                this.removeCallStateListener(this.missedCallNotifier);
            }

            this.missedCallNotifier = null;

            if (this.callList != null) {
                this.callList.removeListener(this);
                if (this.callLogWriter != null) {
                    this.callList.removeListener(this.callLogWriter);
                }
                if (this.screenHelper != null) {
                    this.callList.removeListener(this.screenHelper);
                }
            }

            this.callList = null;
            this.context = null;
            this.activity = null;
            this.callStateListeners.clear();
            this.callListeners.clear();
            this.audioRouteListeners.clear();
            this.screenListeners.clear();
            this.fullscreenListeners.clear();
            this.uiListeners.clear();
        }

    }

    /**
     * Only calls in state 8 with a live activity show an error.
     */
    private void showDisconnectCause(Call call) {
        if (this.hasLiveActivity() && call.getState() == 8) {
            this.activity.showError(call.getExtraInfo());
        }
    }

    /**
     * Returns the state to store, which may be the old one. makeVisible is true when the activity
     * or the call card is not visible; a launch happens for state 5 when not visible, for 4 when
     * not visible and isConnectedCall holds, or for a change from 4 to 3 without a live activity.
     * For example from 4 to 3 with no activity, startInCallActivity runs with newOutgoingCall
     * false; if an activity object exists but is no longer alive, 4 is returned instead and
     * nothing launches.
     */
    private int computeCallState(int newState) {
        if (newState != this.callState) {
            boolean doAnswer = 2 == newState;
            boolean makeVisible = false;
            boolean stateChanged = false;
            if (!this.isActivityVisible() || !this.isCallCardVisible()) {
                makeVisible = true;
            }

            boolean isResumingInCall = 5 == newState && makeVisible;
            boolean wasOnHold = 4 == this.callState;
            boolean isCallMerged = 3 == newState;
            boolean isResumingOnHoldCall = 4 == newState && makeVisible && isConnectedCall(this.callList.getCallWithStateFiveOnly());
            stateChanged = wasOnHold && isCallMerged && !this.hasLiveActivity();
            isResumingInCall |= stateChanged;
            isResumingInCall |= isResumingOnHoldCall;
            // the activity exists but is no longer alive: keep the current state
            if (this.activity != null && !this.hasLiveActivity()) {
                newState = this.callState;
            } else if (isResumingInCall) {
                this.startInCallActivity(false, newState == 4 || newState == 5);
            } else if (doAnswer) {
                if (this.hasLiveActivity() && this.activity != null) {
                    this.activity.dismissDialogs();
                }

                if (!this.tryResumeCall()) {
                    newState = this.callState;
                }
            } else if (newState == 1) {
                // reset here still sees the previous callState, not 1, because onAttached stores
                // the returned value only after this method returns.
                this.finishInCallUi();
                this.reset();
            }
        }

        return newState;
    }

    /**
     * The quality dialog is launched through screenHelper before the activity finishes;
     * screenHelper must have been set by setUp.
     */
    private void finishInCallUi() {
        boolean finishNeeded = this.activity != null && this.hasLiveActivity();
        if (finishNeeded) {
            if (VersionCheck.isAtLeastLollipop()) {
                this.activity.setExcludeFromRecents(true);
            }
            screenHelper.launchQualityDialog();
            this.activity.finish();
        }

    }

    /**
     * When both an active call and a state-three call exist, the activity is relaunched unless the
     * screen is off with a live activity, in which case that activity is finished and false is
     * returned; otherwise only the missed-call notification is refreshed. Needs uiController and
     * missedCallNotifier from setUp.
     */
    private boolean tryResumeCall() {
        boolean startedUi = this.callList.getActiveCallOnly() != null && this.callList.getCallWithStateThree() != null;
        if (startedUi) {
            if (this.uiController.isScreenOff() && this.hasLiveActivity()) {
                this.activity.finish();
                return false;
            }

            this.startInCallActivity(false, false);
        } else {
            this.missedCallNotifier.updateNotification(this.callList);
        }

        return true;
    }

    /**
     * Skipped while configChanging, so a configuration change does not flip the foreground flag.
     */
    private void notifyScreenStateChange(boolean screenOnUnlocked) {
        if (!this.configChanging) {
            ForegroundCallObserver.getInstance().setForeground(screenOnUnlocked);
        }
    }

    /**
     * True only for 2, the value getCallState gives when getCallWithStateThree finds a call.
     */
    public static boolean isDialingState(int state) {
        return state == 2;
    }

    /**
     * True for 2, 3 and 5; states 1 and 4 are not counted.
     */
    public static boolean isActiveState(int state) {
        return state == 2 || state == 5 || state == 3;
    }

    /**
     * Receives the old and new state from each non-deferred onAttached pass, even when both are
     * equal.
     */
    public interface CallStateListener {
        void onCallListChanged(int oldState, int newState, CallManager calls);
    }

    public interface ScreenListener {
        void onScreenStateChanged(boolean screenOnUnlocked);
    }

    public interface FullscreenListener {
        void onFullscreenChanged(boolean isFullscreen);
    }

    /**
     * Notified from onCallAdded with the state before and after each added call.
     */
    public interface CallListener {
        void onCallUpdated(int oldState, int newState, Call call);
    }

    public interface AudioRouteListener {
        void onAudioRouteChanged(int audioMode);
    }

    public interface UiListener {
    }
}
