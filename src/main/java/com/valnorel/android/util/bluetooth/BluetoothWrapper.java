package com.valnorel.android.util.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

/**
 * The phone's Bluetooth SCO audio link, which carries call audio to a headset: whether a headset
 * that can take it is connected, and switching the link on and off. Call init before use.
 */
public class BluetoothWrapper {

    protected Context context;
    protected AudioManager audioManager;
    protected BluetoothAdapter bluetoothAdapter;

    public void init(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True when Bluetooth is on, a headset (HFP) is connected and the device supports SCO audio
     * outside phone calls.
     */
    public boolean isBluetoothAvailable() {
        if (audioManager == null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        try {
            return audioManager.isBluetoothScoAvailableOffCall()
                    && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // Without the Bluetooth permission the headset cannot be used.
            return false;
        }
    }

    public void startBluetoothSco() {
        if (audioManager != null) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }
    }

    public void stopBluetoothSco() {
        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    public boolean isBluetoothScoOn() {
        return audioManager != null && audioManager.isBluetoothScoOn();
    }
}
