/*
 * Keeps a flag saying whether Bluetooth SCO audio is connected, fed by a broadcast receiver
 * registered in init. The receiver listens for ACTION_SCO_AUDIO_STATE_CHANGED and
 * ACTION_ACL_DISCONNECTED. A connected state sets the flag, while a disconnected state or a
 * dropped device link clears it. Until init has run, the flag cannot change.
 */
package valnorel;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.util.bluetooth.BluetoothWrapper;

public class BluetoothTracker extends BluetoothWrapper {
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    /**
     * Protected so that subclasses registering their own receivers update this same flag; it stays
     * false until a connected broadcast arrives.
     */
    protected boolean scoConnected = false;
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    /**
     * Also registers the receiver for the broadcasts it handles.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Uses the inherited context field, read only after super.init has run.
        this.context.registerReceiver(receiver, filter);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (DBG) {
                    Log2.log("Bluetooth8", "Bluetooth device disconnected ");
                }
                scoConnected = false;
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                // A missing extra gives -1, which matches neither branch and leaves the flag
                // unchanged.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                if(DBG) {
                    Log2.log("Bluetooth8", "Bluetooth sco state changed : " + state);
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
