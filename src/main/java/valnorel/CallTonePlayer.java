/*
 * Plays one of five fixed tones on a background thread, holding it for a set time or until stop().
 * run() maps the id to a tone, volume and duration, builds a ToneGenerator, then, holding this
 * object's monitor, starts the tone and waits. stop() takes the same monitor, wakes that wait and
 * sets the state. start() makes a thread only when none is stored, and stop() clears it.
 */
package valnorel;

import android.media.ToneGenerator;

/**
 * One thread per start(). If stop() runs before the tone begins, state 2 makes run() skip
 * playback.
 */
public class CallTonePlayer implements Runnable {

    /**
     * 0 when idle or done, 1 while a tone plays and run() waits, 2 once stop() has been called.
     */
    private int state;
    private Thread thread;
    private int toneId;

    public CallTonePlayer(int toneId) {
        this.toneId = toneId;
        this.state = 0;
    }

    @Override
    public void run() {
        int tone;
        int volume;
        int runUntil;
        // For example, id 3 sounds for 200 + 20 = 220 ms unless stop() comes first; an unknown id
        // throws before any generator is built.
        switch(this.toneId) {
            case 1:
                tone = 22;
                volume = 80;
                // 2147483627 + 20 = 2147483647 (Integer.MAX_VALUE), so the wait cannot overflow
                // and lasts until stop().
                runUntil = 2147483627;
                break;
            case 2:
                tone = 17;
                volume = 80;
                runUntil = 4000;
                break;
            case 3:
                tone = 27;
                volume = 80;
                runUntil = 200;
                break;
            case 4:
                tone = 95;
                volume = 50;
                runUntil = 375;
                break;
            case 5:
                tone = 23;
                volume = 80;
                runUntil = 2147483627;
                break;
            default:
                throw new IllegalArgumentException("Bad toneId: " + this.toneId);
        }

        ToneGenerator toneGenerator = null;

        // A failed ToneGenerator construction is ignored, and nothing is played.
        try {
            toneGenerator = new ToneGenerator(0, volume);
        } catch (RuntimeException e) {
        }

        if(toneGenerator != null) {
            synchronized(this) {
                if(this.state != 2) {
                    this.state = 1;
                    toneGenerator.startTone(tone);
                    runUntil = runUntil + 20;

                    try {
                        // wait() releases the monitor, so stop() can notify and end the tone
                        // early.
                        this.wait((long)runUntil);
                    } catch (InterruptedException e) {
                    }

                    toneGenerator.stopTone();
                }

                toneGenerator.release();
                // Back to 0, so a later stop() no longer notifies.
                this.state = 0;
            }
        }

    }

    public void start() {
        if(this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    public void stop() {
        synchronized(this) {
            // Notify only when run() is waiting; the state is set to 2 either way.
            if(this.state == 1) {
                this.notify();
            }

            this.state = 2;
            this.thread = null;
        }
    }
}
