/*
 * Handler with id 8. It stops any recording for the call and plays tone 2 when the extra-info code
 * is 4, otherwise tone 3. It then stops the ringtone, schedules a hang-up, notifies listeners and
 * sets the app event bus value to 1.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

public class CallAcceptedHandler implements CallStateHandler {

    @Override
    public void handle(CallManager callManager, Call call) {
        call.setStateHandler(this);

        // The call id is a string; a non-numeric id makes Integer.valueOf throw
        // NumberFormatException.
        if (CallRecorder.isRecording(Integer.valueOf(call.getId()))) {
            call.getCallNotifier().stopRecording();
        }

        if (call.getExtraInfo().getCode() == 4) {
            call.getCallNotifier().startTone(2);
        } else {
            call.getCallNotifier().startTone(3);
        }
        call.getCallNotifier().stopRingtone();

        callManager.scheduleHangUp(call);
        callManager.notifyCallUpdatedListeners(call);
        callManager.notifyCallChanged(call);

        ValnorelApp.getInstance().getEventBus().value = 1;
    }

    @Override
    public int getId() {
        return 8;
    }


}
