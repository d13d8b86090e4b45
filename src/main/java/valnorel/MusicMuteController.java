/*
 * Silences and pauses music playback when a call event reports a call type other than 1. It
 * unmutes and resumes playback when type 1 arrives after such a pause. Both listener callbacks
 * funnel into handleCallState, and the muted and wasPlaying flags make each stop and restore
 * happen once per cycle. SDK 19 and later dispatch media key events; older versions broadcast
 * music service command intents through the stored context.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

public class MusicMuteController implements InCallPresenter.CallStateListener, InCallPresenter.CallListener {

    private Context context;
    private boolean muted = false;
    private boolean wasPlaying = false;
    private final AudioManager audioManager;
    private Intent pauseIntent;
    private Intent playIntent;

    public MusicMuteController(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(Build.VERSION.SDK_INT < 19) {
            // The context is kept only below SDK 19, since that is the only path that broadcasts
            // intents.
            this.context = context;
        }
    }

    @Override
    public void onCallListChanged(int callState, int callType, CallManager callManager) {
        handleCallState(callType);
    }

    @Override
    public void onCallUpdated(int callState, int callType, Call call) {
        handleCallState(callType);
    }

    private void handleCallState(int callType) {
        if(callType == 1) {
            // Restores only what stop muted, which is music that was playing when stop ran.
            if (muted && wasPlaying) {
                restore();
            }
        } else if(!muted) {
            stop();
        }
    }

    private void stop() {
        // If no music is playing, nothing changes and muted stays false, so the next non-1 event
        // checks again.
        wasPlaying = audioManager.isMusicActive();
        if(wasPlaying) {
            if(Build.VERSION.SDK_INT < 23) {
                audioManager.setStreamMute(3, true);
            } else {
                audioManager.adjustStreamVolume(3, -100, 0);
            }
            if(Build.VERSION.SDK_INT >= 19) {
                // Starts one millisecond back, so the down and up events get consecutive times
                // ending at the current uptime.
                long eventTime = SystemClock.uptimeMillis() - 1;
                KeyEvent keyEvent = new KeyEvent(eventTime,
                        eventTime,
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PAUSE,
                        0);
                audioManager.dispatchMediaKeyEvent(keyEvent);
                eventTime = eventTime + 1;
                keyEvent = new KeyEvent(eventTime,
                        eventTime,
                        KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_MEDIA_PAUSE,
                        0);
                audioManager.dispatchMediaKeyEvent(keyEvent);
            } else {
                // The intents are built here, before the pause broadcast. restore only runs after
                // stop has set muted, so playIntent is already set by then on this path.
                prepareMediaIntents();
                context.sendBroadcast(this.pauseIntent);
            }
            muted = true;
        }
    }

    private void prepareMediaIntents() {
        pauseIntent = new Intent("com.android.music.musicservicecommand");
        pauseIntent.putExtra("command", "pause");
        playIntent = new Intent("com.android.music.musicservicecommand");
        playIntent.putExtra("command", "play");
    }

    private void restore() {
        if(Build.VERSION.SDK_INT < 23) {
            audioManager.setStreamMute(3, false);
        } else {
            audioManager.adjustStreamVolume(3, 100, 0);

        }
        if(Build.VERSION.SDK_INT >= 19) {
            long eventTime = SystemClock.uptimeMillis() - 1;
            KeyEvent keyEvent = new KeyEvent(eventTime,
                    eventTime,
                    KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PLAY,
                    0);
            audioManager.dispatchMediaKeyEvent(keyEvent);
            eventTime++;
            keyEvent = new KeyEvent(eventTime,
                    eventTime,
                    KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PLAY,
                    0);
            audioManager.dispatchMediaKeyEvent(keyEvent);
        } else {
            this.context.sendBroadcast(this.playIntent);
        }
        muted = false;
    }
}
