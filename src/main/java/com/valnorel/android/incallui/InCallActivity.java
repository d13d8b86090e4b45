/*
 * Hosts the in-call screen and shows or hides its fragments by tag: the call card, answer
 * controls, dialpad, conference management and held-call list. Fragments register themselves
 * through onFragment. showFragment finds each tag in its fragment manager, building it on first
 * show through createFragment and placing it in the container from getContainerId. Main-action
 * intents and the saved-state bundle both set the deferred dialpad flags, which onResume applies.
 * Lifecycle callbacks report screen state, activity attachment and rounded device orientation to
 * the shared InCallPresenter, and an open error dialog blocks finish().
 */
package com.valnorel.android.incallui;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

import valnorel.AnimationHelper.AnimationListenerAdapter;
import valnorel.ViewAnimations;
import valnorel.AnswerFragment;
import valnorel.AsyncExecutor;
import valnorel.AudioRouteManager;
import valnorel.Call;
import valnorel.CallButtonPresenter;
import valnorel.CallCardFragment;
import valnorel.CallManager;
import valnorel.CallPrepareAction;
import valnorel.CallSoundController;
import valnorel.CircularRevealFragment;
import valnorel.ErrorInfo;
import valnorel.FragmentCallback;
import valnorel.HeldCallPage;
import valnorel.InCallPresenter;
import valnorel.Log2;
import valnorel.ManageConferenceFragment;
import valnorel.PointHolder;
import valnorel.ProximitySensorController;
import valnorel.TaskExecutor;
import valnorel.ThemedActivity;

/**
 * Main activity for the in-call experience.
 */
public class InCallActivity extends ThemedActivity
    implements FragmentCallback  {

    /**
     * True when the app debug level is 1 or higher; gates the extra key logging in onKeyDown.
     */
    private static final boolean DBG =
        (ValnorelApp.getDebugLevel() >= 1);

    // Fragment tag for the photo / name / phone number / etc field associated with a regular call.
    private static final String TAG_FRAGMENT_CALL_CARD = "tag_callcard_fragment";

    /**
     * Each of the five tags must be handled in createFragment, getFragmentManagerFor and
     * getContainerId, or those methods throw IllegalStateException.
     */
    private static final String TAG_FRAGMENT_CONFERENCE = "tag_conference_fragment";

    private static final String TAG_FRAGMENT_HELD_CALLS = "tag_held_call_list_fragment";

    private static final String TAG_FRAGMENT_ANSWER = "tag_answer_fragment";
    // Fragment tag for the dialpad
    private static final String TAG_FRAGMENT_DIALPAD = "tag_dialpad_fragment";

    private static final String TAG = "InCallActivity";

    // Saved instance state keys.
    private static final String SHOW_DIALPAD_EXTRA = "InCallActivity.show_dialpad";
    /**
     * SHOW_DIALPAD_EXTRA above is also read as an intent extra by handleIntent; this key holds the
     * DTMF digits saved in onSaveInstanceState and put back into the dialpad in onResume.
     */
    private static final String DIALPAD_TEXT_EXTRA = "InCallActivity.dialpad_text";

    // Intent Extras
    private static final String INTENT_EXTRA_NEW_OUTGOING_CALL = "InCallActivity.new_outgoing_call";

    /**
     * Last rounded orientation (0 to 3) sent to the presenter; static, so every instance shares
     * it, and starting at -1 makes the first real reading always get sent.
     */
    private static int lastOrientation = -1;

    /**
     * Runs CallPrepareAction for a new outgoing call that is not yet connected; created in
     * onCreate before handleIntent can need it.
     */
    private TaskExecutor callHandler;
    private CallCardFragment callCardFragment;
    private AnswerFragment answerFragment;
    private DialpadFragment dialpadFragment;
    private ManageConferenceFragment conferenceFragment;
    private HeldCallPage heldCallListFragment;
    private CallButtonFragment callButtonFragment;
    /**
     * Child manager of the call card fragment, set in onFragment; when present, the dialpad and
     * answer fragments live in it instead of the activity's manager.
     */
    private FragmentManager childFragmentManager;

    private boolean landscape;

    // Dialog returned by showErrorDialog().
    private AlertDialog dialog;

    /**
     * True between onStart and onStop; isVisible returns it.
     */
    private boolean started;

    // Animations for dialpad slide in and slide out.
    private Animation dialpadSlideIn;
    private Animation dialpadSlideOut;

    /**
     * Set from saved state or an intent and consumed once by onResume, which then clears it
     * together with pendingAnimate.
     */
    private boolean showDialpadOnResume;

    /**
     * Whether onResume animates the dialpad: true for intent requests, false after restoring saved
     * state.
     */
    private boolean pendingAnimate;

    // Whether the window currently has the dismiss-keyguard flag set.
    private boolean dismissKeyguard = false;
    /**
     * DTMF text restored in onCreate, pushed into the dialpad in onResume, then cleared.
     */
    private String dialpadText;
    /**
     * Created in onCreate, enabled in onStart only if the device can detect orientation, and
     * disabled in onStop.
     */
    private OrientationEventListener orientationListener;


    /**
     * Completes the slide-out: setDialpadVisible starts the out animation while the fragment is
     * still shown, and this listener hides it only once the animation finishes.
     */
    private AnimationListenerAdapter dialpadSlideOutListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // The dialpad slid out, so hide it.
            showFragment(TAG_FRAGMENT_DIALPAD, false, true);
        }
    };

    public void setCallCardVisible(boolean visible) {
        showFragment(TAG_FRAGMENT_CALL_CARD, visible, true);
    }

    /**
     * Adds or clears the window flag that dismisses the keyguard.
     */
    public void setDismissKeyguard(boolean dismiss) {
        // A repeated value returns early, so window flags are only touched on a real change.
        if (dismissKeyguard == dismiss) {
            return;
        }
        dismissKeyguard = dismiss;
        if (dismiss) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled only while the conference list, held-call list or call card is visible;
        // otherwise the press is ignored. The checks run in order: close the dialpad through the
        // call button fragment, then the conference list, then the held-call list. The activity
        // goes back only when no call has state three.
        if (((conferenceFragment != null && conferenceFragment.isVisible()) ||
                (heldCallListFragment != null && heldCallListFragment.isVisible()) ||
                (callCardFragment != null && callCardFragment.isVisible()))) {
            if (dialpadFragment != null && dialpadFragment.isVisible()) {
                if (callButtonFragment != null) {
                    callButtonFragment.setDialpadChecked(false, true);
                }
            } else if (conferenceFragment != null && conferenceFragment.isVisible()) {
                setConferenceVisible(false);
            } else if (heldCallListFragment != null && heldCallListFragment.isVisible()) {
                setHeldCallListVisible(false);
            } else if (CallManager.getInstance().getCallWithStateThree() == null) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys default to consumed; only the default branch asks the superclass.
        boolean result = true;
        if (DBG) {
            Log2.debug("InCallActivity", "onKeyDown(keycode " + keyCode + ")...");
        }
        switch (keyCode) {
            // Returning true keeps the camera key from going any further.
            case KeyEvent.KEYCODE_CAMERA:
                // Consume the camera key
                break;
            case KeyEvent.KEYCODE_MUTE:
                // Toggles the microphone mute; the mute button follows through the presenter's listener.
                if (callButtonFragment != null) {
                    ((CallButtonPresenter) callButtonFragment.getPresenter())
                            .setMuted(this, !AudioRouteManager.getInstance().isMuted());
                }
                break;
            // With no ringing call there is no break, so this case falls through to default and
            // the superclass handles the volume key.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // If an incoming call is ringing, VOLUME UP/DOWN keys
                // silence the ringer.
                Call ringing = CallManager.getInstance().getCallWithStateThree();
                if (ringing != null) {
                    Log2.debug("InCallActivity", "VOLUME key: incoming call is ringing!");
                    CallSoundController callSoundController = ringing.getCallNotifier();
                    // Silence the ringer.
                    if (DBG) {
                        Log2.debug("InCallActivity", "VOLUME key: silence ringer");
                    }
                    callSoundController.stopRingtone();
                    break;
                }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Reports the screen as hidden. The activity detaches from the presenter here only when it
        // is finishing, because a plain pause may be followed by a resume.
        InCallPresenter.getInstance().notifyScreenState(false);
        if (isFinishing()) {
            InCallPresenter.getInstance().unsetActivity(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls see it, then applies its dialpad and
        // outgoing-call extras.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InCallPresenter.getInstance().notifyScreenState(true);
        // Deferred dialpad request from onCreate or handleIntent; it is applied here and cleared
        // so it runs once.
        if (showDialpadOnResume) {
            callButtonFragment.setDialpadChecked(true, pendingAnimate);
            showDialpadOnResume = false;
            pendingAnimate = false;

            if (dialpadFragment != null) {
                dialpadFragment.setDtmfText(dialpadText);
                dialpadText = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Orientation is listened for only when the sensor can report it.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
        // Registers with the presenter; onPause (when finishing) and onDestroy unregister.
        InCallPresenter.getInstance().setActivity(this);
        InCallPresenter.getInstance().onConnectionLost();
    }

    /**
     * The fragment is shown at once, so onVisibilityChanged runs with it in place; on first show
     * createFragment has already filled conferenceFragment. The call card view is hidden while the
     * list is open and restored when it closes.
     */
    public void setConferenceVisible(boolean visible) {
        showFragment(TAG_FRAGMENT_CONFERENCE, visible, true);
        conferenceFragment.onVisibilityChanged(visible);
        View view = callCardFragment.getView();
        if (view != null) {
            view.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Same pattern as setConferenceVisible, for the held-call list that shares R.id.main with the
     * call card.
     */
    public void setHeldCallListVisible(boolean visible) {
        showFragment(TAG_FRAGMENT_HELD_CALLS, visible, true);
        heldCallListFragment.onVisibilityChanged(visible);
        View view = callCardFragment.getView();
        if (view != null) {
            view.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * AppTask needs API 21. Finds this activity's task among the app's tasks by id and sets its
     * recents flag; a RuntimeException from that call is swallowed.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void setExcludeFromRecents(boolean exclude) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        int taskId = getTaskId();
        for (int i = 0; i < tasks.size(); i++) {
            ActivityManager.AppTask task = tasks.get(i);
            if (task.getTaskInfo().id == taskId) {
                try {
                    task.setExcludeFromRecents(exclude);
                } catch (RuntimeException re) {
                }
            }
        }
    }

    public void showError(final ErrorInfo errorInfo) {
        // Nothing is shown while finishing, or when there is no error or its description is empty.
        if (isFinishing() || errorInfo == null || TextUtils.isEmpty(errorInfo.getDescription())) {
            return;
        }
        int errorType = errorInfo.getCode();
        // Only errors with code 1 are shown to the user
        if (errorType == 1) {
            showErrorDialog(errorInfo.getDescription());
        }
    }

    /**
     * Closes this activity's error dialog and any dialogs owned by the answer fragment;
     * showErrorDialog calls this first, so only one error dialog is open at a time.
     */
    public void dismissDialogs() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (answerFragment != null) {
            answerFragment.dismissDialogs();
        }
    }

    public CallCardFragment getCallCardFragment() {
        return callCardFragment;
    }

    @Override
    public void onFragment(Fragment fragment) {
        // Fields are set from whichever instance reports itself, so they track the attached
        // fragment, not only those createFragment built.
        if (fragment instanceof DialpadFragment) {
            dialpadFragment = (DialpadFragment) fragment;
        } else if (fragment instanceof AnswerFragment) {
            answerFragment = (AnswerFragment) fragment;
        } else if (fragment instanceof CallCardFragment) {
            callCardFragment = (CallCardFragment) fragment;
            // Platform fragments have getChildFragmentManager from API 17; before that the call
            // card's own manager is used instead.
            if (Build.VERSION.SDK_INT >= 17) {
                childFragmentManager = callCardFragment.getChildFragmentManager();
            } else {
                childFragmentManager = callCardFragment.getFragmentManager();
            }
        } else if (fragment instanceof ManageConferenceFragment) {
            conferenceFragment = (ManageConferenceFragment) fragment;
        } else if (fragment instanceof CallButtonFragment) {
            callButtonFragment = (CallButtonFragment) fragment;
        }
    }

    public void setDialpadVisible(boolean visible, boolean animate) {
        // No-op when the dialpad is already in the requested state.
        if ((visible && isDialpadVisible()) || (!visible && !isDialpadVisible())) {
            return;
        }

        // Without animation the fragment is shown or hidden at once. With animation, showing adds
        // it first so there is a view to slide in, while hiding only starts the slide-out and
        // dialpadSlideOutListener hides the fragment at the end.
        if (!animate) {
            showFragment(TAG_FRAGMENT_DIALPAD, visible, true);
        } else {
            if (visible) {
                showFragment(TAG_FRAGMENT_DIALPAD, true, true);
                dialpadFragment.animateShowDialpad();
            }
            callCardFragment.onDialpadVisibilityChange(visible);
            View view = dialpadFragment.getView();
            if (view != null) {
                view.startAnimation(visible ? dialpadSlideIn : dialpadSlideOut);
            }
        }

        // The presenter's controller, when there is one, is passed the new dialpad visibility.
        ProximitySensorController proximitySensorController =
                InCallPresenter.getInstance().getUiController();
        if (proximitySensorController != null) {
            proximitySensorController.setVideoEnabled(visible);
        }
    }

    public boolean isDialpadVisible() {
        // False when the dialpad was never created.
        return dialpadFragment != null && dialpadFragment.isVisible();
    }

    public void setAnswerVisible(boolean visible) {
        showFragment(TAG_FRAGMENT_ANSWER, visible, true);
    }

    public boolean isLandscape() {
        return landscape;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // While an error dialog or an answer-fragment dialog is open, finish is skipped and has to
        // be called again after the dialog closes.
        if (!isShowingDialog()) {
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Window features have to be requested before the content view is set, so this comes
        // before super.onCreate and setContentView.
        enableWindowFeatures();
        super.onCreate(icicle);
        // Lets the call screen turn the display on, appear over the lock screen and ignore cheek
        // presses.
        final int windowFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        getWindow().addFlags(windowFlags);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.hide(); // hidden by default
        }

        setContentView(R.layout.incall_screen_activity);
        // The executor must exist before handleIntent, which may submit a CallPrepareAction.
        callHandler = new AsyncExecutor();
        handleIntent(getIntent());
        // The slide direction follows the orientation at creation: from the right in landscape,
        // from the bottom in portrait.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            dialpadSlideIn = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_right);
            dialpadSlideOut = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_right);
        } else {
            dialpadSlideIn = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
            dialpadSlideOut = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);
        }
        dialpadSlideIn.setInterpolator(ViewAnimations.ACCELERATE_INTERPOLATOR);
        dialpadSlideOut.setInterpolator(ViewAnimations.DECELERATE_INTERPOLATOR);
        dialpadSlideOut.setAnimationListener(dialpadSlideOutListener);

        if (icicle != null) {
            // If the dialpad was shown before, set variables indicating it should be shown and
            // populated with the previous DTMF text.  The dialpad is actually shown and populated
            // in onResume().
            showDialpadOnResume = icicle.getBoolean(SHOW_DIALPAD_EXTRA);
            // A dialpad restored from saved state appears without animation.
            pendingAnimate = false;
            dialpadText = icicle.getString(DIALPAD_TEXT_EXTRA);
        }
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds the angle in degrees to a quarter turn: near 0 gives 0, near 90 gives 3,
                // near 180 gives 2 and near 270 gives 1. For example, 100 falls in 67 to 113 and
                // gives 3. Unknown readings are skipped.
                int roundOrientation = 0;
                if (orientation != ORIENTATION_UNKNOWN) {
                    if ((orientation < 22 || orientation > 337)) {
                        roundOrientation = 0;
                    } else if (orientation >= 67 && orientation <= 113) {
                        roundOrientation = 3;
                    } else if (orientation >= 157 && orientation <= 203) {
                        roundOrientation = 2;
                    } else if (orientation >= 247 && orientation <= 293) {
                        roundOrientation = 1;
                    }
                    if (roundOrientation != lastOrientation) {
                        setLastOrientation(roundOrientation);
                    }
                }
            }
        };
        InCallPresenter.getInstance().updateTaskDescription(this);
    }

    @Override
    protected void onStop() {
        // Cleared first, so isVisible already reports false while the presenter is notified.
        started = false;
        InCallPresenter.getInstance().updateConfigChangeState();
        InCallPresenter.getInstance().onTimeout();
        orientationListener.disable();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        InCallPresenter.getInstance().unsetActivity(this);
        InCallPresenter.getInstance().updateConfigChangeState();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Stores what callButtonFragment.isInCallActivityReady() reports, or false without that
        // fragment; onCreate reads it back as showDialpadOnResume.
        bundle.putBoolean(SHOW_DIALPAD_EXTRA, callButtonFragment != null &&
            callButtonFragment.isInCallActivityReady());
        if (dialpadFragment != null) {
            bundle.putString(DIALPAD_TEXT_EXTRA, dialpadFragment.getDtmfText());
        }
        super.onSaveInstanceState(bundle);
    }

    public boolean isVisible() {
        return started;
    }

    private void enableWindowFeatures() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    private void handleIntent(Intent intent) {
        boolean performedNewCallAction = false;
        String action = intent.getAction();
        // Only the main action is handled; any other intent changes nothing.
        if (action != null && action.equals(Intent.ACTION_MAIN)) {
            if (intent.hasExtra(SHOW_DIALPAD_EXTRA)) {
                setShowDialpadRequest(intent.getBooleanExtra(SHOW_DIALPAD_EXTRA, false));
            }
            if (intent.getBooleanExtra(INTENT_EXTRA_NEW_OUTGOING_CALL, false)) {
                // Removed so later reads of this intent through getIntent no longer see the
                // outgoing-call flag.
                intent.removeExtra(INTENT_EXTRA_NEW_OUTGOING_CALL);
                // Prefers getCallWithStateFive and falls back to getCallWithStateFiveOnly.
                Call call = CallManager.getInstance().getCallWithStateFive();
                if (call == null) {
                    call = CallManager.getInstance().getCallWithStateFiveOnly();
                }
                Point holder = null;
                // The reveal starts from the point PointHolder stores, or from null when it has
                // none.
                if (PointHolder.getInstance().hasPoint()) {
                    holder = PointHolder.getInstance().getPoint();
                }
                CircularRevealFragment.show(getSupportFragmentManager(), holder, InCallPresenter.getInstance());
                performedNewCallAction = true;
                if (call != null) {
                    // Only a call that InCallPresenter.isConnectedCall rejects is prepared, on the
                    // background executor.
                    if (!InCallPresenter.isConnectedCall(call)) {
                        CallPrepareAction action1 = new CallPrepareAction(call);
                        callHandler.submit(action1);
                    }
                }
                setDismissKeyguard(true);
            }
            // When no outgoing call was handled, a main intent just shows the call card.
            if (!performedNewCallAction) {
                setCallCardVisible(true);
            }
        }
    }

    private void setShowDialpadRequest(boolean request) {
        // The dialpad is not shown here; onResume shows it, animated.
        showDialpadOnResume = request;
        pendingAnimate = true;
        if (showDialpadOnResume) {
            // Un-hold the primary call if it is on hold, so the dialpad can be used on it.
            final Call call = CallManager.getInstance().getPrimaryCall();
            if (call != null && call.isOnHold()) {
                call.unhold();
            }
        }
    }

    private void showFragment(String fragmentTag, boolean show, boolean immediate) {
        // Unknown tags make getFragmentManagerFor throw; a null manager just ends the call.
        FragmentManager fragmentManager = getFragmentManagerFor(fragmentTag);
        if (fragmentManager == null) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // Hiding a fragment that was never added does nothing.
        if (!show && fragment == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (show) {
            if (fragment == null) {
                // On first show the fragment is built, stored in its field, and added to its
                // container under the tag so later findFragmentByTag calls find it.
                fragment = createFragment(fragmentTag);
                transaction.add(getContainerId(fragmentTag), fragment, fragmentTag);
            } else {
                transaction.show(fragment);
            }
        } else {
            transaction.hide(fragment);
        }
        // Commits even after state has been saved, accepting that this change may be lost if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();
        // Running the transaction now settles the fragment before the caller continues; an
        // IllegalArgumentException is logged instead of being thrown.
        if (immediate) {
            try {
                fragmentManager.executePendingTransactions();
            } catch (IllegalArgumentException e) {
                Log2.debug(TAG, "Execute immediately failed " + e.getMessage());
            }
        }
    }

    private Fragment createFragment(String fragmentTag) {
        if (TAG_FRAGMENT_CALL_CARD.equals(fragmentTag)) {
            callCardFragment = new CallCardFragment();
            return callCardFragment;
        } else if (TAG_FRAGMENT_ANSWER.equals(fragmentTag)) {
            answerFragment = new AnswerFragment();
            return answerFragment;
        } else if (TAG_FRAGMENT_CONFERENCE.equals(fragmentTag)) {
            conferenceFragment = new ManageConferenceFragment();
            return conferenceFragment;
        } else if (TAG_FRAGMENT_HELD_CALLS.equals(fragmentTag)) {
            heldCallListFragment = new HeldCallPage();
            return heldCallListFragment;
        } else if (TAG_FRAGMENT_DIALPAD.equals(fragmentTag)) {
            dialpadFragment = new DialpadFragment();
            return dialpadFragment;
        } else {
            throw new IllegalStateException("Unexpected fragment: " + fragmentTag);
        }
    }

    private FragmentManager getFragmentManagerFor(String fragmentTag) {
        if (TAG_FRAGMENT_DIALPAD.equals(fragmentTag)) {
            // The dialpad and answer fragments use the call card's child manager once it is known.
            // Show and hide must use the same manager, because findFragmentByTag searches only the
            // manager it is called on.
            return childFragmentManager != null ? childFragmentManager : getFragmentManager();
        } else if (TAG_FRAGMENT_ANSWER.equals(fragmentTag)) {
            return childFragmentManager != null ? childFragmentManager : getFragmentManager();
        } else if (TAG_FRAGMENT_CONFERENCE.equals(fragmentTag)) {
            return getFragmentManager();
        } else if (TAG_FRAGMENT_HELD_CALLS.equals(fragmentTag)) {
            return getFragmentManager();
        } else if (TAG_FRAGMENT_CALL_CARD.equals(fragmentTag)) {
            return getFragmentManager();
        } else {
            throw new IllegalStateException("Unexpected fragment: " + fragmentTag);
        }
    }

    /**
     * The dialpad and answer fragments share one container; the call card, conference and
     * held-call lists share R.id.main.
     */
    private int getContainerId(String fragmentTag) {
        if (TAG_FRAGMENT_CALL_CARD.equals(fragmentTag)) {
            return R.id.main;
        } else if (TAG_FRAGMENT_ANSWER.equals(fragmentTag)) {
            return R.id.answer_and_dialpad_container_id;
        } else if (TAG_FRAGMENT_CONFERENCE.equals(fragmentTag)) {
            return R.id.main;
        } else if (TAG_FRAGMENT_HELD_CALLS.equals(fragmentTag)) {
            return R.id.main;
        } else if (TAG_FRAGMENT_DIALPAD.equals(fragmentTag)) {
            return R.id.answer_and_dialpad_container_id;
        } else {
            throw new IllegalStateException("Unexpected fragment: " + fragmentTag);
        }
    }

    /**
     * Only a changed orientation is passed on to the presenter.
     */
    private void setLastOrientation(int orientation) {
        if (orientation == lastOrientation) {
            return;
        }
        lastOrientation = orientation;
        InCallPresenter.getInstance().notifyAudioRoute(lastOrientation);
    }

    private void showErrorDialog(CharSequence msg) {
        // Dismiss any previous dialog before creating a new one
        dismissDialogs();
        // OK and cancel both end in onDialogDismissed.
        dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDialogDismissed();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onDialogDismissed();
                    }
                })
                .create();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Clearing the field lets finish proceed again; then CallManager.hangUpPending and the
     * presenter's resetIfIdle run.
     */
    private void onDialogDismissed() {
        dialog = null;
        CallManager.getInstance().hangUpPending();
        InCallPresenter.getInstance().resetIfIdle();
    }

    private boolean isShowingDialog() {
        // && binds tighter than ||, so this is true with an error dialog, or with an answer
        // fragment whose own dialog is showing.
        return dialog != null || answerFragment != null && answerFragment.isDialogShowing();
    }
}
