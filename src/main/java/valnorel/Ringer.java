/*
 * Plays the ringtone and runs the vibrator. Vibration runs on its own thread that pulses while a
 * volatile flag stays set. The ringtone is loaded and played on a dedicated looper thread through
 * RingerHandler messages. Each ringer message calls startRinging again to schedule the next one,
 * so a tone that has finished is started again. stop queues a stop message that stops the tone and
 * quits that looper, then drops the thread, handler and timings. Whether the ringer may vibrate
 * and whether it is silent are both fixed at construction.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.lang.ref.WeakReference;

public class Ringer {

    private Context context;

    private RingerHandler handler;

    private Ringtone ringtone;

    private VibratorThread vibratorThread;

    private RingerThread ringerThread;

    private Uri ringtoneUri;

    private Vibrator vibrator;

    private volatile boolean vibrating;

    /**
     * Guards the thread, handler, ringtone and timing fields, which both callers and the handler
     * thread touch.
     */
    private final Object lock = new Object();

    // Total time that ringing has already started for this call, in elapsedRealtime time.
    private long ringStartTime = -1;

    // Total time that ringing has already started for this call and the ringtone started playing;
    private long ringPlayStartTime = -1;

    private final boolean silent;
    private final boolean canVibrate;

    public Ringer(Context context){
        this.context = context;
        this.canVibrate = shouldVibrate();
        if(canVibrate){
            vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // A ring volume of zero at construction makes the ringer silent for its whole life, so no
        // ringtone thread is ever started.
        this.silent = audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0;
    }

    /* package */ boolean isActive() {
        synchronized (lock) {
            return isRingtonePlaying() || isVibrating();
        }
    }

    /** Starts the ringtone and/or vibrator. */
    /* package */ void startRinging() {
        synchronized (lock) {
            if (canVibrate) {
                // The vibrator thread is started only once, and later calls leave it running.
                if (vibratorThread == null) {
                    vibrating = true;
                    vibratorThread = new VibratorThread();
                    vibratorThread.start();
                }
            }
            if (!silent) {
                ensureThreads();
                // The first call stamps the start time and queues a message to play at once. Once
                // the tone has played, later calls schedule the next check after the gap between
                // start and first play. These include the call the handler makes after each ringer
                // message. Example: start at 1000 ms and play at 1300 ms gives a check every 300
                // ms. If the tone has not played yet, only the start time moves.
                if (ringStartTime < 0) {
                    ringStartTime = SystemClock.elapsedRealtime();
                    handler.sendEmptyMessage(RingerHandler.MESSAGE_RINGER);
                } else if (ringPlayStartTime > 0) {
                    handler.sendEmptyMessageDelayed(RingerHandler.MESSAGE_RINGER, ringPlayStartTime - ringStartTime);
                } else {
                    ringStartTime = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    /** Stops the ringtone and/or vibrator if any of these are actually ringing/vibrating. */
    /* package */ void stop() {
        synchronized (lock) {
            if (handler != null) {
                // Pending ringer messages are dropped before the stop message is queued. From then
                // on hasMessages(MESSAGE_STOP) is true, which is what the handler checks between
                // its steps.
                handler.removeCallbacksAndMessages(null);
                Message msg = handler.obtainMessage(RingerHandler.MESSAGE_STOP);
                // The current tone travels inside the message because the field is cleared just
                // below, while the handler thread still has to stop it.
                msg.obj = this.ringtone;
                handler.sendMessage(msg);
                ringerThread = null;
                handler = null;
                this.ringtone = null;
                ringStartTime = -1;
                ringPlayStartTime = -1;
            }
            if (vibratorThread != null) {
                // Clearing the flag ends the vibrator loop after its current sleep of up to 2000
                // ms; cancel stops the pulse already running.
                vibrating = false;
                vibratorThread = null;
            }
            if(vibrator != null){
                vibrator.cancel();
            }
        }
    }

    void setRingtoneUri(Uri ringtoneUri){
        // A null uri keeps the previous one. The uri is read only when the handler loads a tone
        // after a start.
        if(ringtoneUri != null){
            this.ringtoneUri = ringtoneUri;
        }
    }

    private boolean shouldVibrate(){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Before Jelly Bean the platform's own vibrate setting decides. Later, a silent ringer
        // mode returns false; otherwise the app preference decides, defaulting to true.
        if (VersionCheck.isBeforeJellyBean()) {
            return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        }
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return false;
        }
        ValnorelApp valnorelApp = ValnorelApp.getInstance();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(valnorelApp);
        return defaultSharedPreferences.getBoolean(valnorelApp.getString(R.string.pref_key_call_vibration), true);
    }

    private boolean isRingtonePlaying() {
        synchronized (lock) {
            // A queued ringer message also counts as playing, so the pauses between checks still
            // report the ringer as active.
            return (ringtone != null && ringtone.isPlaying())
                    || (handler != null && handler.hasMessages(RingerHandler.MESSAGE_RINGER));
        }
    }

    private boolean isVibrating() {
        synchronized (lock) {
            return (vibratorThread != null);
        }
    }

    static class RingerHandler extends Handler {
        public static final int MESSAGE_STOP = 3;
        public static final int MESSAGE_RINGER = 1;
        /**
         * Held weakly so that queued messages do not keep the Ringer reachable; once it is
         * collected, messages are ignored.
         */
        private final WeakReference<Ringer> ringerRef;
        public RingerHandler(Looper looper, Ringer ringer) {
            super(looper);
            ringerRef = new WeakReference<>(ringer);
        }

        @Override
        public void handleMessage(Message message){
            Ringer ringer = ringerRef.get();
            if(ringer == null){
                return;
            }
            switch (message.what){
                case MESSAGE_RINGER:
                    // Load the ringtone only if it hasn't been loaded already and a stop
                    // message was not processed.
                    if (ringer.ringtone == null && !hasMessages(MESSAGE_STOP)) {
                        // getRingtone runs without holding the lock, so stop and isActive are not
                        // blocked while it loads.
                        Ringtone tone = RingtoneManager.getRingtone(ringer.context, ringer.ringtoneUri);
                        synchronized (ringer.lock) {
                            // check again in case somebody sent a stop message while waiting for getRingtone()
                            if (!hasMessages(MESSAGE_STOP)) {
                                ringer.ringtone = tone;
                            }
                        }
                    }
                    Ringtone ringtone = ringer.ringtone;
                    if (ringtone != null && !hasMessages(MESSAGE_STOP)) {
                        if (!ringtone.isPlaying()){
                            ringtone.play();
                            synchronized (ringer.lock) {
                                if (ringer.ringPlayStartTime < 0)
                                    ringer.ringPlayStartTime = SystemClock.elapsedRealtime();
                            }
                        }
                        // Calling startRinging here queues the next ringer message, which keeps
                        // the loop going until stop.
                        synchronized (ringer.lock) {
                            if (!hasMessages(MESSAGE_STOP))
                                ringer.startRinging();
                        }
                    }
                    break;

                case MESSAGE_STOP:
                    Ringtone toneToStop = (Ringtone) message.obj;
                    if (toneToStop != null)
                        toneToStop.stop();
                    // Quitting the looper ends RingerThread's run, so each stop retires that
                    // thread.
                    getLooper().quit();
                    break;
                default:
                    break;
            }
        }
    }

    class VibratorThread extends Thread {

        private final int vibrateOnMs;
        private final int vibrateOffMs;

        public VibratorThread() {
            super("Ringer.VibratorThread");
            // Vibrate returns at once, so sleeping for the on time plus the off time gives 1
            // second of vibration in each 2-second cycle.
            this.vibrateOnMs = 1000;
            this.vibrateOffMs = 1000;
        }

        @Override
        public void run() {
            while (vibrating) {
                vibrator.vibrate(vibrateOnMs);
                SystemClock.sleep(vibrateOnMs + vibrateOffMs);
            }
        }
    }

    class RingerThread implements Runnable {

        private final Object lock = new Object();

        private Looper looper;

        RingerThread(String tag){
            // The constructor blocks until the new thread has prepared its looper, so getLooper
            // never returns null afterwards; an interrupt is ignored and the wait resumes.
            new Thread(null, this, tag).start();
            synchronized (lock) {
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        public Looper getLooper(){
            return looper;
        }

        @Override
        public void run() {
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            Looper.loop();
        }
    }

    /**
     * Called from startRinging with the lock held. After stop clears both fields, the next call
     * builds a new thread and handler pair.
     */
    private void ensureThreads() {
        if (ringerThread == null) {
            ringerThread = new RingerThread("Ringer.RingerThread");
            handler = new RingerHandler(ringerThread.getLooper(), this);
        }
    }
}
