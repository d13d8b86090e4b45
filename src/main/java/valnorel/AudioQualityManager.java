/*
 * Watches call state changes to flag missing or bad audio, and builds an intent to report it once
 * the call ends. Each change with fresh local and network statistics runs checkBadAudio and
 * checkMissingAudio, which set sticky flags and save rate-control values. When no primary call
 * remains and the duration is positive, onCallStateChanged builds the main intent and adds the
 * flags as extras. launchQualityDialog then starts that intent and clears all saved state, so it
 * must follow the end-of-call change to report anything.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.AudioQualityDataParcel;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Class performing a series of tests on the call statistics to determine whether the audio quality
 * is missing or bad during the call.
 *
 */

public class AudioQualityManager implements CallManager.CallStateListener {

    /**
     * Extra keys put on the intent built when the call ends.
     */
    private static final String TAG = "AudioQualityManager";
    private static final String EXTRA_MISSING_AUDIO = "missing_audio";
    private static final String EXTRA_BAD_AUDIO = "bad_audio";
    private static final String EXTRA_BAD_AUDIO_VALUES = "bad_audio_values";

    /**
     * Set together in checkBadAudio: A the local count, B the local level, C the remote count, D
     * the remote level.
     */
    private int badAudioValueB = 0;
    private int badAudioValueA = 0;
    /**
     * Once a check sets a flag, it stays true through later state changes until resetCheckValues.
     */
    private boolean missingAudioDetected = false;
    private boolean badAudioDetected = false;
    private int badAudioValueD = 0;
    private int badAudioValueC = 0;
    private Context context;
    /**
     * Built when the last call ends; null before that and after launchQualityDialog.
     */
    private Intent intent;

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    public AudioQualityManager(Context context) {
        this.context = context;
    }

    @Override
    public void onCallAdded(Call call) {

    }

    @Override
    public void onCallRemoved(Call call) {

    }

    @Override
    public void onCallStateChanged(Call call) {

        // Read before the checks; the end-of-call branch needs a positive duration, so a call that
        // never got a duration builds no intent.
        long duration = call.getDuration();

        CallNetworkState networkState = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO);

        // Checks run only when both statistics flags are set, so state changes without statistics
        // leave earlier results untouched.
        if (networkState.isStatsUpdated() && networkState.isNetworkStatsUpdated()) {
            if (DBG) {
                Log2.log(TAG, "hasNetworkStatistic " + networkState.isStatsUpdated());
                Log2.log(TAG, "hasRemoteNetworkStatistic " + networkState.isNetworkStatsUpdated());
            }
            checkBadAudio(call);
            checkMissingAudio(call);
        }
        // once no call is left, prepare the intent carrying the detected audio problems
        if (CallManager.getInstance().getPrimaryCall() == null && duration > 0) {
            if (DBG) {
                Log2.log(TAG, "State IDLE");
            }
            // Each qualifying change replaces the intent with a fresh one; the extras come back
            // only because the flags are still set.
            intent = AppUtils.createMainIntent(context);

            // When this resource is false, the intent is still built with no audio extras, and
            // launchQualityDialog still starts it.
            if (context.getResources().getBoolean(R.bool.show_audio_quality_dialog)) {
                if (missingAudioDetected) {
                    if (DBG) {
                        Log2.log(TAG, "missing audio detected");
                    }
                    intent.putExtra(EXTRA_MISSING_AUDIO, true);
                }

                if (badAudioDetected) {
                    if (DBG) {
                        Log2.log(TAG, "bad audio detected");
                    }
                    // Copies the values saved by the last detecting checkBadAudio, not the current
                    // statistics, into a parcelable wrapper for the intent.
                    AudioQualityData data = new AudioQualityData();
                    data.setLocalCount(badAudioValueA);
                    data.setLocalLevel(badAudioValueB);
                    data.setRemoteCount(badAudioValueC);
                    data.setRemoteLevel(badAudioValueD);

                    AudioQualityDataParcel dataParcel = new AudioQualityDataParcel(data);

                    intent.putExtra(EXTRA_BAD_AUDIO, true);
                    intent.putExtra(EXTRA_BAD_AUDIO_VALUES, dataParcel);
                }
            }
        }
    }

    @Override
    public void onAttached(CallManager callManager) {

    }

    /**
     * The new-task flag lets the start work from a context that is not an activity. The intent
     * starts only if some activity resolves it, and the reset runs in every case, even when no
     * intent was built.
     */
    public void launchQualityDialog() {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        resetCheckValues();
    }

    /**
     * Check metrics for missing audio.
     * If there are retrieved parameters from network statistics and those parameters are
     * at 0, then missing audio is detected.
     *
     * @param call The call for metrics
     */
    private void checkMissingAudio(Call call) {
        if (DBG) {
            Log2.log(TAG, "check for missing audio");
        }
        CallNetworkState callNetworkState = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO);
        MediaStats mediaStats = callNetworkState.getMediaStats();
        NetworkStats networkStats = callNetworkState.getNetworkStats();

        // Any zero input packet or byte counter, or a loss above 900 per mille (over 90%), marks
        // audio missing. The flag stays set until resetCheckValues.
        if (mediaStats.getTotalInputPackets() == 0 || mediaStats.getTotalInputBytes() == 0 || mediaStats.getTotalInputPayloadBytes
                () == 0 || networkStats.getPacketsLostPermil() > 900) {
            missingAudioDetected = true;
        }
    }

    /**
     * Either side with a nonzero count and a level above 200 flags bad audio. Each detection
     * overwrites all four saved values, so the latest qualifying sample wins. Example: a local
     * count of 3 with level 250 flags it even when both remote values are 0.
     */
    private void checkBadAudio(Call call) {
        if (DBG) {
            Log2.log(TAG, "check for bad audio");
        }
        AudioQualityData rateControl = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO).getRateControl();

        if ((rateControl.getLocalCount() > 0 && rateControl.getLocalLevel() > 200)
                || (rateControl.getRemoteCount() > 0 && rateControl.getRemoteLevel() > 200)) {
            badAudioValueA = rateControl.getLocalCount();
            badAudioValueB = rateControl.getLocalLevel();
            badAudioValueC = rateControl.getRemoteCount();
            badAudioValueD = rateControl.getRemoteLevel();
            badAudioDetected = true;
        }
    }

    /**
     * Called only from launchQualityDialog, so the next call starts with cleared flags, zero
     * values and no intent.
     */
    private void resetCheckValues() {
        if (DBG) {
            Log2.log(TAG, "clear audio check up values");
        }
        badAudioValueA = 0;
        badAudioValueB = 0;
        badAudioValueC = 0;
        badAudioValueD = 0;
        missingAudioDetected = false;
        badAudioDetected = false;
        intent = null;
    }
}
