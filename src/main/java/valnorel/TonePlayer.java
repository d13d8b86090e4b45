/*
 * Plays short or continuous tones through one ToneGenerator, and stays silent when the ringer is
 * set to silent or vibrate. Every access to the generator holds the lock, and release sets it to
 * null, so any later start or stop call does nothing.
 */
package valnorel;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

public class TonePlayer {
    private Context context;
    private final Object lock = new Object();
    private ToneGenerator toneGenerator;

    public TonePlayer(Context context) {
        this.context = context;
        try {
            // Uses stream 8 at volume 80 on ToneGenerator's 0 to 100 scale; if construction
            // throws, the player keeps working without sound.
            this.toneGenerator = new ToneGenerator(8, 80);
        } catch (RuntimeException e) {
            this.toneGenerator = null;
        }
    }

    public void release() {
        synchronized (this.lock) {
            if (this.toneGenerator != null) {
                this.toneGenerator.release();
                this.toneGenerator = null;
            }
        }
    }

    public void playTone(int toneType) {
        startTone(toneType, 150);
    }

    public void startTone(int toneType, int durationMs) {
        // In AudioManager, ringer modes 0 and 1 are silent and vibrate, so tones play only in
        // other modes such as normal.
        int audioMode = ((AudioManager) this.context.getSystemService("audio")).getRingerMode();
        if (audioMode != 0 && audioMode != 1) {
            synchronized (this.lock) {
                if (this.toneGenerator != null) {
                    this.toneGenerator.startTone(toneType, durationMs);
                }
            }
        }
    }

    public void startToneForever(int toneType) {
        // A duration of -1 makes ToneGenerator play until stopTone or release.
        startTone(toneType, -1);
    }

    public void stopTone() {
        synchronized (this.lock) {
            if (this.toneGenerator != null) {
                this.toneGenerator.stopTone();
            }
        }
    }
}
