/*
 * Acts as an AudioTrack position listener whose callbacks are native, and holds one static
 * AudioSettings object shared by every instance. The static block calls native ac once when the
 * class loads. Each constructor turns the latency-reduction preference into periodFrames and
 * lowLatency on that shared object, then calls native ab. A later constructor therefore overwrites
 * values that earlier listeners and the static getters also read.
 */
package valnorel;

import android.media.AudioTrack;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class AudioPlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    private static final int LATENCY_LOW    = 1,
                             LATENCY_MEDIUM = 2,
                             LATENCY_HIGH   = 3;

    private VoipContext owner;
    private long lastPlaybackPosition;

    /**
     * Static and shared, so setSettings or any constructor changes what getSampleRate and
     * getBufferSize return for all callers.
     */
    private static AudioSettings settings = new AudioSettings();

    static
    {
       ac();
    }

    AudioPlaybackListener(VoipContext owner)
    {
        this.owner = owner;

        final ValnorelApp valnorelApp = ValnorelApp.getInstance();

        // The preference is stored as a string and defaults to "1", which is LATENCY_LOW. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException. An unknown number
        // such as "7" hits default and leaves the settings unchanged. For example, "3" sets
        // periodFrames to 1000 and lowLatency to true.
        switch (Integer.valueOf(ValnorelApp.getInstance().getPrefs()
                        .getString(valnorelApp.getText(R.string.pref_key_latency_reduction).toString(), Integer.toString(LATENCY_LOW)))) {
            case LATENCY_LOW:
                    AudioPlaybackListener.settings.periodFrames = 999;
                    AudioPlaybackListener.settings.lowLatency = false;
                break;
            case LATENCY_MEDIUM:
                    AudioPlaybackListener.settings.periodFrames = 999;
                    AudioPlaybackListener.settings.lowLatency = true;
                break;
            case LATENCY_HIGH:
                    AudioPlaybackListener.settings.periodFrames = 1000;
                    AudioPlaybackListener.settings.lowLatency = true;
                break;
            default:
                break;
        }

        ab();
    }

    private void resetState()
    {
        this.owner.externalAudioStarted=false;
        lastPlaybackPosition=0;
    }

    native private static void ac();

    native private void ab();

    @Override
    native public void onPeriodicNotification (AudioTrack track);

    @Override
    native public void onMarkerReached (AudioTrack track); 

    public static int getSampleRate() {
       return settings.sampleRate;
    }

    public static int getBufferSize() {
        return settings.getBufferSize();
    }

    public static AudioSettings getSettings() {
        return settings;
    }

    /**
     * Replaces the shared instance itself rather than copying fields, so later constructors write
     * into the object passed here.
     */
    public static void setSettings(AudioSettings settings) {
        AudioPlaybackListener.settings = settings;
    }
}
