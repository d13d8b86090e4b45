package valnorel;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.util.bluetooth.BluetoothWrapper;

/**
 * Follows the Bluetooth headset while calls are up (between start and stop) and drives the SCO
 * audio link. When the headset goes away, onConnectStart and onConnectEnd run; when one becomes
 * usable, onDisconnectStart and onDisconnectEnd run. start also reports the headset found at that
 * moment.
 */
public abstract class AudioRouteBase {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private static final String TAG = "AudioRouteBase";

    protected final Context context;
    private final BluetoothWrapper bluetooth = new BluetoothWrapper();
    private boolean started = false;
    private boolean headsetConnected = false;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);
            if (DBG) {
                Log2.log(TAG, "headset connection state: " + state);
            }
            if (state == BluetoothProfile.STATE_CONNECTED) {
                onHeadsetChanged(true);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                onHeadsetChanged(false);
            }
        }
    };

    protected AudioRouteBase(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        bluetooth.init(this.context);
    }

    /**
     * Called when the headset is gone, before the route is changed.
     */
    public abstract void onConnectStart();

    /**
     * Called when the headset is gone, after onConnectStart.
     */
    public abstract void onConnectEnd();

    /**
     * Called when a headset became usable, before the route is changed.
     */
    public abstract void onDisconnectStart();

    /**
     * Called when a headset became usable, after onDisconnectStart.
     */
    public abstract void onDisconnectEnd();

    /**
     * Starts following the headset; does nothing while already started.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        context.registerReceiver(headsetReceiver,
                new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        headsetConnected = false;
        if (bluetooth.isBluetoothAvailable()) {
            onHeadsetChanged(true);
        }
    }

    /**
     * Stops following the headset and takes the SCO link down if it is up.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            Log2.log(TAG, "receiver was not registered");
        }
        if (bluetooth.isBluetoothScoOn()) {
            bluetooth.stopBluetoothSco();
        }
        headsetConnected = false;
    }

    public boolean isBluetoothAvailable() {
        return bluetooth.isBluetoothAvailable();
    }

    public void startBluetoothSco() {
        bluetooth.startBluetoothSco();
    }

    public void stopBluetoothSco() {
        bluetooth.stopBluetoothSco();
    }

    private synchronized void onHeadsetChanged(boolean connected) {
        if (!started || connected == headsetConnected) {
            return;
        }
        headsetConnected = connected;
        if (connected) {
            onDisconnectStart();
            onDisconnectEnd();
        } else {
            onConnectStart();
            onConnectEnd();
        }
    }
}
