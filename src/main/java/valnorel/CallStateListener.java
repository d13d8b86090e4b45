/*
 * Reacts to the device's telephony call-state changes while both the app and PollEventsService are
 * running. On RINGING, if getActiveCallOnly returns a call, it saves the ringer mode, silences the
 * ringer and starts a CallTonePlayer. On OFFHOOK it holds that call. On IDLE it unholds the call
 * from getCallWithStateSix if this listener held one, restores the ringer mode and stops the tone.
 * callHeld and savedRingerMode carry state from one callback to the next. Callbacks arrive only
 * between startListening and stopListening.
 */
package valnorel;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

public class CallStateListener extends PhoneStateListener {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private CallTonePlayer ringerTimer;

    private TelephonyManager telephonyManager;

    private AudioManager audioManager;

    /**
     * Set only when this listener put the active call on hold at OFFHOOK, so IDLE unholds only a
     * call that this listener held itself.
     */
    private boolean callHeld = false;
    /**
     * True after startListening is called, False otherwise.
     */
    private boolean listening = false;

    /**
     * Null means nothing is saved; this keeps a second RINGING event from overwriting the original
     * mode with the silent mode set by the first one.
     */
    private Integer savedRingerMode = null;

    /**
     * The constructor.
     * 
     * @param context the context.
     */
    public CallStateListener(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (DBG) Log2.debug("PhoneStateListenerCallState", "Create PhoneStateListenerCallState object.");
    }

    @Override
    public void onCallStateChanged(int state, String number) {

        if (DBG) Log2.debug("PhoneStateListenerCallState", Log2.format("onCallStateChanged: state=%s", state));

        // While either check fails, the event is ignored and callHeld and savedRingerMode stay as
        // they were.
        if (!AppUtils.isValnorelRunning() || !PollEventsService.isRunning()) {
            return;
        }

        final CallManager callManager = CallManager.getInstance();

        final boolean activeOnly = (callManager.getActiveCallOnly() != null);
        final boolean stateSix = (callManager.getCallWithStateSix() != null);

        switch (state) {

            case TelephonyManager.CALL_STATE_IDLE:

                // Unholds only when both a call from getCallWithStateSix exists and this listener
                // held a call; if no such call is found, callHeld stays true.
                if (stateSix  && callHeld) {
                    callManager.getCallWithStateSix().unhold();
                    callHeld = false;
                }

                if (savedRingerMode != null) {
                    audioManager.setRingerMode(savedRingerMode);
                    savedRingerMode = null;
                }

                stopRingerTimer();
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                if (activeOnly) {

                    if (savedRingerMode == null) {
                        savedRingerMode = audioManager.getRingerMode();
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                    // Replaces any player that is already running, because startRingerTimer stops
                    // it first.
                    startRingerTimer();
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:

                if (activeOnly) {
                    callManager.getActiveCallOnly().hold();
                    callHeld = true;
                }
                // Going off-hook ends any tone started at RINGING, whether or not a call was held.
                stopRingerTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Starts listening to PhoneState changes.
     */
    public void startListening() {
        // The guard prevents registering twice. stopListening has no guard and unregisters on
        // every call.
        if (!listening) {
            if (DBG) Log2.debug("PhoneStateListenerCallState", "Start call state listener.");
            telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            listening = true;
        }
    }

    /**
     * Stops listening to PhoneState changes.
     */
    public void stopListening() {
        if (DBG) Log2.debug("PhoneStateListenerCallState", "Stop call state listener.");
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        listening = false;
    }
    
    //================================ Private API =====================================================================

    private void startRingerTimer() {
        // Stopping the previous player first means at most one CallTonePlayer is kept in
        // ringerTimer.
        stopRingerTimer();
        ringerTimer = new CallTonePlayer(1);
        ringerTimer.start();
    }

    private void stopRingerTimer() {
        // The null check makes repeated stops harmless, for example at IDLE when no tone was ever
        // started.
        if (ringerTimer != null) {
            ringerTimer.stop();
            ringerTimer = null;
        }
    }
}
