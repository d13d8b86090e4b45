/*
 * Holds the app-wide audio route, mute flag and a bit-flag audio state, applies route and mute to
 * the platform AudioManager, and reports changes to registered AudioStateListeners. Route and mute
 * changes run on the caller's thread under the shared static lock. Audio mode changes are posted
 * to a dedicated looper thread that the constructor starts. Each mute change is also sent to
 * VoipContext on a SessionCleaner task. The singleton is created eagerly, so class initialization
 * starts that thread and fetches VoipContext.
 */
package valnorel;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class AudioRouteManager {
    /**
     * Serializes the AudioManager changes made here, both on caller threads and on the looper
     * thread.
     */
    private static final Object lock = new Object();
    private static AudioRouteManager instance = new AudioRouteManager();
    /**
     * addListener refuses duplicates; the list has no synchronization of its own.
     */
    private final List<AudioStateListener> listeners = new ArrayList<>();
    /**
     * Bit flags tested in applyRoute, with 8 taking precedence over 1 and 1 over 2; starts at 1.
     */
    private int audioRoute = 1;
    private boolean muted = false;
    /**
     * Bits are set with OR and cleared with AND NOT. The starting value 13 has bits 1, 4 and 8
     * set.
     */
    private int audioState = 13;
    private VoipContext mediaManager;
    private AudioThread audioThread;

    public static class ModeRequest {
        public Context context;
        public int mode;

        public ModeRequest(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }
    }

    static class AudioHandler extends Handler {

        private AudioHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Case 501 falls through into default, which only breaks, so every other message is
            // ignored.
            switch (msg.what) {
                case 501:
                    ModeRequest modeRequest = (ModeRequest) msg.obj;
                    setAudioMode(modeRequest.context, modeRequest.mode);
                default:
                    break;
            }
        }

        private void setAudioMode(Context context, int mode) {
            synchronized (lock) {
                AudioManager audioManager = (AudioManager) context.
                        getSystemService(Context.AUDIO_SERVICE);
                // Mode 2 maps to MODE_RINGTONE and 3 to MODE_IN_COMMUNICATION; any other value
                // leaves the mode unchanged.
                if (mode == 2) {
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                } else if (mode == 3) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
        }

    }

    /**
     * handler is assigned only once run has started, so postRequest waits until it is.
     */
    class AudioThread extends Thread {

        private Handler handler;

        private AudioThread() {
        }

        @Override
        public void run() {
            // prepare must come before the no-argument AudioHandler is created so the handler
            // binds to this thread's looper. loop then blocks, handling messages for the rest of
            // the thread's life.
            Looper.prepare();
            // handler is published under this thread object's monitor, the same one postRequest
            // waits on, and notifyAll wakes any caller already waiting.
            synchronized (this) {
                handler = new AudioHandler();
                notifyAll();
            }
            Looper.loop();
        }

        public synchronized void postRequest(ModeRequest mr) {
            // Waiting in a loop covers spurious wakeups. On interrupt the flag is restored and the
            // request is dropped.
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            Message msg = handler.obtainMessage(501, mr);
            handler.sendMessage(msg);
        }
    }

    interface  AudioStateListener {
        void onAudioStateChanged(int state);
        void onMuteChanged(boolean muted);
        void onRouteChanged(int route);
    }

    public AudioRouteManager() {
        mediaManager = VoipContext.getInstance();
        audioThread = new AudioThread();
        audioThread.start();
    }

    /**
     * Keeps the current mute flag and changes only the route.
     */
    public void setAudioRoute(Context context, int route) {
        applyAudioSettings(context, route, muted);
    }

    /**
     * After applying, the route is ORed into audioState, so bits are only added here. Example:
     * audioState 13 and route 2 give 15, and moving on to route 1 still leaves bit 2 set until
     * removeAudioState clears it.
     */
    public void applyAudioSettings(Context context, int route, boolean muted) {
        applyAudioState(context, route, muted);
        setAudioState(audioState | route);
    }

    /**
     * Listeners hear only about values that differ from the stored ones. Each notification passes
     * the field just written by applyRoute or applyMute.
     */
    public void applyAudioState(Context context, int route, boolean mute) {
        if (audioRoute != route) {
            applyRoute(context, route);
            for (AudioStateListener listener : listeners) {
                listener.onRouteChanged(audioRoute);
            }
        }
        if (muted != mute) {
            applyMute(context, mute);
            for (AudioStateListener listener : listeners) {
                listener.onMuteChanged(muted);
            }
        }
    }

    public void setAudioState(int state) {
        this.audioState = state;
        for (AudioStateListener listener : listeners) {
            listener.onAudioStateChanged(this.audioState);
        }
    }

    /**
     * A new listener immediately receives the current state, route and mute, in that order; adding
     * the same listener again does nothing.
     */
    public void addListener(AudioStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            //apply states to the listener
            listener.onAudioStateChanged(audioState);
            listener.onRouteChanged(audioRoute);
            listener.onMuteChanged(muted);
        }
    }

    public void removeListener(AudioStateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public int getAudioState() {
        return audioState;
    }

    public int getAudioRoute() {
        return audioRoute;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Unlike applyAudioState, this sets route 1 without notifying listeners and leaves audioState
     * as it is. Mute is sent to VoipContext only if it was set.
     */
    public void resetAudio(Context context) {
        audioRoute = 1;
        synchronized (lock) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
            }
            if (muted) {
                muted = false;
                sendMuteToService(muted);
            }
            if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /**
     * Returns right away once the looper thread has created its handler; before that it blocks
     * until the handler exists.
     */
    public void postSetMode(Context context, int mode) {
        ModeRequest modeRequest = new ModeRequest(context, mode);
        audioThread.postRequest(modeRequest);
    }

    /**
     * Example: audioState 13 and state 4 give 13 & ~4 = 9.
     */
    public void removeAudioState(int state) {
        setAudioState(audioState & ~state);
    }

    public void addAudioState(int state) {
        setAudioState(audioState | state);
    }

    private void applyRoute(Context context, int route) {
        audioRoute = route;
        synchronized (lock) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioRouteController routeController = AudioRouteController.getInstance(context);
            boolean bluetoothAvailable = routeController.isBluetoothAvailable();
            // audioRoute is stored before any device change. A route with none of bits 8, 1 or 2,
            // such as 4, changes nothing on the device, and route 9 turns the speaker on.
            if ((audioRoute & 8) == 8) {
                if (bluetoothAvailable) {
                    routeController.stopBluetoothSco();
                }
                audioManager.setSpeakerphoneOn(true);
            } else if ((audioRoute & 1) == 1) {
                if (bluetoothAvailable) {
                    routeController.stopBluetoothSco();
                }
                audioManager.setSpeakerphoneOn(false);
            } else if ((audioRoute & 2) == 2) {
                audioManager.setSpeakerphoneOn(false);
                routeController.startBluetoothSco();
            }
        }
    }

    private void applyMute(Context context, boolean mute) {
        muted = mute;
        synchronized (lock) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(mute);
            sendMuteToService(mute);
        }
    }

    /**
     * ServiceException from VoipContext is caught and ignored; the local flag and microphone
     * setting stay as already set.
     */
    private void sendMuteToService(final boolean mute) {
        SessionCleaner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaManager.setMuted(mute);
                } catch (ServiceException e) {
                }
            }
        });
    }

    public static AudioRouteManager getInstance() {
        return instance;
    }

    public static class StateHolder {
    }
}
