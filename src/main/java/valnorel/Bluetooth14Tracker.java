/*
 * Tracks whether Bluetooth SCO audio is connected, extending BluetoothTracker with a second
 * receiver for ACTION_SCO_AUDIO_STATE_UPDATED. Both receivers write the same inherited
 * scoConnected flag. Both also handle ACTION_ACL_DISCONNECTED, so a device disconnect clears the
 * flag twice with no further effect.
 */
package valnorel;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.valnorel.android.phone.ValnorelApp;

public class Bluetooth14Tracker extends BluetoothTracker {
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    
    /**
     * Calls this class's private handleIntent, not the parent's, since private methods are not
     * overridden.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    /**
     * Registers the parent's receiver, then this one for ACTION_SCO_AUDIO_STATE_UPDATED.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.context.registerReceiver(receiver, filter);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A dropped device link ends any SCO audio on it, so the flag is cleared without
            // waiting for an SCO state broadcast.
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (DBG) {
                    Log2.log("Bluetooth14", "Bluetooth device disconnected ");
                }
                scoConnected = false;
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // A missing extra gives -1 and, like the connecting state, leaves scoConnected as
                // it was.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                
                if(DBG) {
                    Log2.log("Bluetooth14", "Bluetooth sco state changed : " + state);
                }
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else if(state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoConnected = false;
                }
            }
        }
    }
}
