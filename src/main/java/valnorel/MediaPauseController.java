/*
 * On every call list change, stops the shared AudioRouteController when the call type is 1 and
 * starts it for every other type. A null controller is skipped.
 */
package valnorel;

import android.content.Context;

public class MediaPauseController implements InCallPresenter.CallStateListener {

    private AudioRouteController playbackController;

    public MediaPauseController(Context context) {
        playbackController = AudioRouteController.getInstance(context);
    }

    @Override
    public void onCallListChanged(int callState, int callType, CallManager callManager) {
        if(callType != 1) {
            if(playbackController != null) {
                playbackController.start();
            }
        } else {
            if(playbackController != null) {
                playbackController.stop();
            }
        }
    }

}
