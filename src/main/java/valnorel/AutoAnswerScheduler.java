/*
 * Answers a call automatically on an Android Handler, either at once or after a delay given in
 * seconds. The Handler is created with the no-argument constructor, so the scheduler must be built
 * on a thread that has a Looper. The posted AutoAnswerTask checks the call again when it runs, and
 * only then plays a short beep and submits a CallConnectAction.
 */
package valnorel;

import android.media.ToneGenerator;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

public class AutoAnswerScheduler {
    private int toneDuration = 300;
    private int toneVolume = 100;
    private CallManager callController = CallManager.getInstance();
    private DirectExecutor eventBus = new DirectExecutor();
    /**
     * Only a starting value; the constructor always replaces it.
     */
    private int delay = Integer.valueOf("5");
    private Handler handler = new Handler();
    private Call call;
    private boolean autoAnswerEnabled = false;


    public AutoAnswerScheduler(Call call, int delay, boolean autoAnswerEnabled) {
        this.call = call;
        this.delay = delay;
        this.autoAnswerEnabled = autoAnswerEnabled;
    }

    public void scheduleAnswer() {
        // When the flag is true the task is posted at once, with no delay check and no ringtone
        // update. Otherwise the delay is converted to milliseconds, so 5 becomes 5000.
        if (autoAnswerEnabled) {
            handler.post(new AutoAnswerTask());
        } else {
            if (delay < 0) {
                throw new IllegalArgumentException("The auto answer delay is negative value");
            }

            call.getCallNotifier().updateRingtone();
            handler.postDelayed(new AutoAnswerTask(), TimeUnit.SECONDS.toMillis(delay));
        }

    }

    private boolean hasActiveCall() {
        return callController.getPrimaryCall() != null;
    }

    private void playBeep() {
        final ToneGenerator tg = new ToneGenerator(0, toneVolume);
        tg.startTone(93, toneDuration);
        // The generator is released on the same handler after toneDuration milliseconds, once the
        // tone has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tg.release();
            }
        }, toneDuration);
    }

    class AutoAnswerTask implements Runnable {
        private AutoAnswerTask() {
        }

        @Override
        public void run() {
            if (call != null) {
                final int callState = call.getState();

                // The state is rechecked at run time, so a call that became primary elsewhere, or
                // moved out of state 10 or 3 during the delay, is not connected.
                if (!hasActiveCall() && (callState == 10
                        || callState == 3)) {
                    playBeep();
                    eventBus.submit(new CallConnectAction(call));
                }
            }

        }
    }

}
