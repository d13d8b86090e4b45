package valnorel;

import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Audio I/O parameters handed to the engine: the sample rate, the number of frames in one audio
 * period and whether the low-latency path is used. Audio is 16-bit mono.
 */
public class AudioSettings {

    private static final int BYTES_PER_FRAME = 2;

    public int sampleRate = 16000;
    public int periodFrames = 999;
    public boolean lowLatency = false;

    /**
     * Buffer size in bytes. On the low-latency path it is one period; otherwise it is at least
     * the platform's minimum playback buffer for the sample rate.
     */
    public int getBufferSize() {
        int periodBytes = periodFrames * BYTES_PER_FRAME;
        if (lowLatency) {
            return periodBytes;
        }
        int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A negative value is an error code (unsupported rate): the period size is used then.
        return Math.max(minBuffer, periodBytes);
    }
}
