/*
 * Per-call controller for the ringtone, in-call tones and recording. The constructor sets the
 * system default ringtone; updateRingtone swaps in the account's custom ringtone when one is set
 * and starts ringing. At most one tone generator exists at a time, because startTone stops the
 * current one before starting another. Recording runs only while ActivityLookup.isRecordingEnabled
 * is true, and the recorder is created lazily from the call id parsed as an integer.
 */
package valnorel;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public final class CallSoundController {

    private final Ringer ringtone;
    private final Call call;
    private CallTonePlayer toneGenerator;
    private CallRecorder recorder;

    public CallSoundController(Context context, Call call) {
        this.call = call;
        this.ringtone = new Ringer(context);
        this.ringtone.setRingtoneUri(Settings.System.DEFAULT_RINGTONE_URI);

        this.recorder = null;
    }

    public void updateRingtone() {
        RegisteredUser user = this.call.getContactInfo();
        // A call with no registered user does not ring at all.
        if (user != null) {
            UserAccount profile = (UserAccount) AccountRegistry.getInstance().findAccountByUserId(user.getUserId());
            Uri customUri = profile.getRingtoneUri();
            if (customUri != null) {
                this.ringtone.setRingtoneUri(customUri);
            }

            this.ringtone.startRinging();
        }
    }

    public void startTone(int toneType) {
        if (this.toneGenerator == null) {
            this.toneGenerator = new CallTonePlayer(toneType);
            this.toneGenerator.start();
        } else {
            // stopTone clears the field, so the recursive call goes straight to creating the new
            // tone; it recurses only once.
            this.stopTone();
            this.startTone(toneType);
        }

    }

    public void stopAllSounds() {
        this.stopRingtone();
        this.stopTone();
    }

    public void stopRingtone() {
        if (this.ringtone.isActive()) {
            this.ringtone.stop();
        }

    }

    public void stopTone() {
        if (this.toneGenerator != null) {
            this.toneGenerator.stop();
            this.toneGenerator = null;
        }

    }

    public void startRecording() {
        if (ActivityLookup.isRecordingEnabled()) {
            if (this.recorder == null) {
                // The call id must parse as an integer, or Integer.parseInt throws
                // NumberFormatException.
                this.recorder = new CallRecorder(Integer.parseInt(this.call.getId()));
            }
            this.recorder.startRecording();
        }
    }

    public void stopRecording() {
        // Stops only when a recorder exists and CallRecorder reports this call id as still
        // recording.
        if (this.recorder != null && CallRecorder.isRecording(Integer.parseInt(this.call.getId()))) {
            this.recorder.stopRecording();
        }
    }
}
