/*
 * Plays a local DTMF tone for a dialpad key and sends the matching digit to the foreground call
 * through a TaskExecutor. register creates the ToneGenerator and subscribes to call state changes,
 * which keep currentCall pointed at the foreground call; unregister releases the generator. The
 * generator is only read or replaced while holding lock.
 */
package valnorel;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;

/**
 * Plays the appropriate tone for individual digits while a call is active.  Deals
 * with asynchronous communication requirements so the wait while playing the tone
 * is not experienced by the UI.  Specifically, this allows user feedback without
 * hanging the UI.  It also manages tone generator resources for the call and playback.
 */
public class DialpadTonePlayer
        extends CallPresenter
        implements InCallPresenter.CallStateListener{

    public interface TonePlayerListener extends CallView {

    }

    // Asynchronous task executor to send dtmf tones.
    private final TaskExecutor dispatcher;
    /**
     * Covers the twelve keys that PhoneNumberUtils.is12Key accepts, so the lookup in playDigitTone
     * always finds an entry.
     */
    private static final HashMap<Character, Integer> toneMap = new HashMap<Character, Integer>();
    private ToneGenerator toneGenerator;
    private Call currentCall;
    private final Object lock;

    static {
        toneMap.put('1', ToneGenerator.TONE_DTMF_1);
        toneMap.put('2', ToneGenerator.TONE_DTMF_2);
        toneMap.put('3', ToneGenerator.TONE_DTMF_3);
        toneMap.put('4', ToneGenerator.TONE_DTMF_4);
        toneMap.put('5', ToneGenerator.TONE_DTMF_5);
        toneMap.put('6', ToneGenerator.TONE_DTMF_6);
        toneMap.put('7', ToneGenerator.TONE_DTMF_7);
        toneMap.put('8', ToneGenerator.TONE_DTMF_8);
        toneMap.put('9', ToneGenerator.TONE_DTMF_9);
        toneMap.put('0', ToneGenerator.TONE_DTMF_0);
        toneMap.put('#', ToneGenerator.TONE_DTMF_P);
        toneMap.put('*', ToneGenerator.TONE_DTMF_S);
    }

    public DialpadTonePlayer() {
        dispatcher = new AsyncExecutor();
        lock = new Object();
    }

    @Override
    public void onRelease(CallView provider) {
        // Both overrides cast the provider, so a CallView that is not a TonePlayerListener fails
        // with ClassCastException.
        unregister((TonePlayerListener)provider);
    }

    @Override
    public void setModel(CallView provider) {
        register((TonePlayerListener)provider);
    }

    public void register(TonePlayerListener tonePlayerListener) {
        super.setModel(tonePlayerListener);

        InCallPresenter.getInstance().addCallStateListener(this);
        currentCall = CallManager.getInstance().getForegroundCall();
        synchronized(lock) {
            if(this.toneGenerator == null) {
                // If the generator cannot be created it stays null. Tones are then skipped, but
                // digits are still sent.
                try {
                    toneGenerator = new ToneGenerator(
                            AudioManager.STREAM_DTMF,
                            80);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }
        }
    }

    public void unregister(TonePlayerListener tonePlayerListener) {
        super.onRelease(tonePlayerListener);

        InCallPresenter.getInstance().removeCallStateListener(this);
        synchronized(lock) {
            if(this.toneGenerator != null) {
                this.toneGenerator.release();
                this.toneGenerator = null;
            }
        }
    }

    public final void playDigitTone(char digit) {
        // Other characters, or having no current call, do nothing: there is neither a tone nor a
        // send.
        if (!PhoneNumberUtils.is12Key(digit) || currentCall == null) return;

        synchronized(lock) {
            if(this.toneGenerator != null) {
                this.toneGenerator.startTone(toneMap.get(digit));
            }
        }
        // The send is handed to the executor, so the caller only waits for the local tone to
        // start.
        dispatcher.submit(new DtmfSendAction(currentCall, digit));
    }

    public void stopDigitTone() {
        if(currentCall == null) return;

        synchronized(lock) {
            if(toneGenerator != null) {
                toneGenerator.stopTone();
            }
        }
        // Each stop also submits a CallStopRingAction for the current call to the executor.
        dispatcher.submit(new CallStopRingAction(currentCall));
    }

    @Override
    public void onCallListChanged(int action, int callType, CallManager callManager) {
        currentCall = callManager.getForegroundCall();
    }
}
