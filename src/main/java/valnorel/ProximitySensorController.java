/*
 * Turns the screen off near the ear during calls by holding a proximity wake lock. Call list
 * changes, orientation changes, route changes and the video and hold setters all lead into
 * updateWakeState. That method acquires or releases the lock from nearEar, the audio route,
 * orientation, the video flag and the hold flag. A preference read at construction and in update
 * can stop that logic. On newer platforms a display listener forwards default display on/off
 * changes to the ScreenController. tearDown detaches the audio and display listeners and releases
 * the lock.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;

import com.voxsun.www.R;

/**
 * Controls the proximity sensor during a call.
 */
public class ProximitySensorController implements ScreenController.OrientationListener, AudioRouteManager.AudioStateListener, InCallPresenter.CallStateListener {

    private final String TAG = "ProximitySensor";
    private final PowerManager.WakeLock wakeLock;
    private final PowerManager powerManager;
    private final AudioRouteManager callStateMachine;
    private boolean videoEnabled;
    private boolean proximityDisabledByPref = false;
    private boolean nearEar = false;
    private int orientation = 0;
    private Context context;
    private final ScreenController screenController;
    private final DisplayManager displayManager;
    private final DisplayStateListener displayListener;

    public ProximitySensorController(Context context, AudioRouteManager callStateMachine,
                                     ScreenController screenController) {
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // On Lollipop and later the lock is created only if the device supports this level;
        // otherwise it stays null and acquire and release do nothing. Before Lollipop it is
        // created without that check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)){
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
            }else{
                wakeLock = null;
            }
        }else{
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }

        this.context = context;
        this.screenController = screenController;
        this.screenController.setListener(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            this.displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            this.displayListener = new DisplayStateListener((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE));
            displayListener.register();
        }else{
            this.displayListener = null;
            this.displayManager = null;
        }

        this.callStateMachine = callStateMachine;
        this.callStateMachine.addListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        proximityDisabledByPref = prefs.getBoolean(
                context.getText(R.string.pref_key_disable_proximity_sensor).toString(), false);
    }

    @Override
    public void onCallListChanged(int previousState, int callState, CallManager callList) {

        // Near-ear mode starts for call state 5, or for state 3 when the list has an active or
        // held call; any other state ends it.
        boolean shouldListenForProx = (callState == 3 && callList.hasActiveOrHeldCall());
        if(callState == 5 || shouldListenForProx){
            // Only a change of mode acts: orientation is reset to 0 and the sensor switched.
            // Repeated callbacks with the same outcome do nothing.
            if(!nearEar){
                nearEar = true;
                orientation = 0;
                screenController.setSensorEnabled(true);
                updateWakeState();
            }
        }else{
            if(nearEar){
                nearEar = false;
                orientation = 0;
                screenController.setSensorEnabled(false);
                updateWakeState();
            }
        }
    }

    public void tearDown(){
        callStateMachine.removeListener(this);
        disableScreenOff();
        if(displayListener != null){
            displayListener.unregister();
        }
        // Passing true releases at once, without waiting for the proximity sensor to clear.
        releaseWakeLock(true);
    }

    public void setVideoEnabled(boolean enabled){
        videoEnabled = enabled;
        updateWakeState();
    }

    // ScreenController
    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
        updateWakeState();
    }

    public void setProximityHold(boolean hold){
        if(hold){
            // A hold can always be set, but clearing it takes effect only while the screen is on;
            // with the screen off the hold stays set.
            proximityHold = true;
        }else{
            if(powerManager.isScreenOn()){
                proximityHold = false;
            }
        }
        updateWakeState();
    }

    public boolean isScreenOff(){
        return !powerManager.isScreenOn();
    }

    // AudioStateListeners
    @Override
    public void onAudioStateChanged(int audioState) {}

    @Override
    public void onMuteChanged(boolean muted) {}

    @Override
    public void onRouteChanged(int route) {
        updateWakeState();
    }

    /**
     * Re-reads only the preference flag and does not call updateWakeState, so the new value
     * applies from the next state change.
     */
    public void update() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        proximityDisabledByPref = prefs.getBoolean(
                context.getText(R.string.pref_key_disable_proximity_sensor).toString(), false);
    }

    void disableScreenOff(){
        screenController.setSensorEnabled(false);
    }

    void setScreenOff(boolean screenOff){
        screenController.setSensorEnabled(screenOff);
    }

    /**
     * Must be true for the lock ever to be acquired; changed only through setProximityHold.
     */
    private boolean proximityHold = false;
    // Acquires or releases the proximity wake lock from the call, audio route and orientation state.
    private synchronized void updateWakeState() {
        // With the preference set, the lock is neither acquired nor released, so it keeps whatever
        // state it had.
        if(proximityDisabledByPref){
            return;
        }
        final int audioRoute = callStateMachine.getAudioRoute();
        boolean speakerphoneOn = (4 == audioRoute)
                || (8 == audioRoute)
                || (2 == audioRoute);
        boolean isLandscape = orientation == 2;

        boolean canReleaseDueToVideo = !(videoEnabled && isLandscape);
        // The screen is kept on when no hold is set, when the route is 2, 4 or 8, or when video is
        // on in orientation 2. Example: near the ear, hold set, route 1 and no video gives false,
        // so the lock is acquired. A change to route 8 makes it true and releases the lock at
        // once.
        boolean dynamicKeepScreenOn = !proximityHold || speakerphoneOn || !canReleaseDueToVideo;

        if (nearEar && !dynamicKeepScreenOn) {
            acquireWakeLock();
        } else {
            // Reached with dynamicKeepScreenOn false only when nearEar is false. In that case the
            // release waits until nothing is near the sensor instead of waking the screen at once.
            releaseWakeLock(dynamicKeepScreenOn);
        }
        return;
    }

    private void acquireWakeLock(){
        if(wakeLock != null){
            if(!wakeLock.isHeld()){
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock(boolean changeScreen){
        if(wakeLock != null){
            if(wakeLock.isHeld()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    int screenFlag = !changeScreen ? PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY : 0;
                    wakeLock.release(screenFlag);
                }else{
                    wakeLock.release();
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public class DisplayStateListener implements DisplayManager.DisplayListener{

        private boolean displayOn = true;
        private DisplayManager displayManager;

        DisplayStateListener(DisplayManager displayManager){
            this.displayManager = displayManager;
        }

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        @RequiresApi(Build.VERSION_CODES.KITKAT_WATCH)
        public void onDisplayChanged(int displayId) {
            // Only on/off changes of the default display are forwarded, and only when they differ
            // from the last seen state. Since displayOn starts true, a first callback reporting on
            // is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                if(displayId == Display.DEFAULT_DISPLAY){
                    boolean on = displayManager.getDisplay(displayId).getState() != Display.STATE_OFF;
                    if(displayOn != on){
                        displayOn = on;
                        setScreenOff(on);
                    }
                }
            }
        }

        void register(){
            displayManager.registerDisplayListener(this, null);
        }

        void unregister(){
            displayManager.unregisterDisplayListener(this);
        }
    }

}
