/*
 * Keeps Wi-Fi awake during calls: for any state other than 1 it acquires a Wi-Fi lock and, below
 * API 17, overrides the system wifi_sleep_policy setting; at state 1 it releases the lock and
 * restores the saved policy. Both steps happen only when Wi-Fi looked connected at construction,
 * and a SecurityException leaves the flags as they stood when it was thrown.
 */
package valnorel;

import android.content.ContentResolver;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class WifiLockController implements InCallPresenter.CallStateListener {

    private final WifiManager.WifiLock wifiLock;
    private final ContentResolver contentResolver;
    private boolean wifiConnected = false;
    private boolean sleepPolicyOverridden = false;
    private int savedSleepPolicy;

    /**
     * The connection is sampled only here, with obtaining an address counted as connected;
     * wifiConnected is never updated afterwards, so the lock is taken only if Wi-Fi was up when
     * setUp built this controller.
     */
    public WifiLockController(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(3, "InCallWifiLock");
        this.contentResolver = context.getContentResolver();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            NetworkInfo.DetailedState details = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
            if (details == NetworkInfo.DetailedState.OBTAINING_IPADDR || details == NetworkInfo.DetailedState.CONNECTED) {
                this.wifiConnected = true;
            }
        }

    }

    @Override
    public void onCallListChanged(int oldState, int newState, CallManager calls) {
        try {
            if (newState == 1) {
                if (this.wifiLock.isHeld()) {
                    this.wifiLock.release();
                }

                if (this.sleepPolicyOverridden && Build.VERSION.SDK_INT < 17) {
                    Settings.System.putInt(this.contentResolver, "wifi_sleep_policy", this.savedSleepPolicy);
                    this.sleepPolicyOverridden = false;
                }

            } else {
                if (this.wifiConnected && !this.wifiLock.isHeld()) {
                    this.wifiLock.acquire();
                }

                // The previous policy, 0 if unset, is saved once per call period;
                // sleepPolicyOverridden stops a second pass from overwriting it with the
                // overridden value.
                if (this.wifiConnected && !this.sleepPolicyOverridden && Build.VERSION.SDK_INT < 17) {
                    this.savedSleepPolicy = Settings.System.getInt(this.contentResolver, "wifi_sleep_policy", 0);
                    Settings.System.putInt(this.contentResolver, "wifi_sleep_policy", 2);
                    this.sleepPolicyOverridden = true;
                }

            }
        } catch (SecurityException e) {
        }
    }
}
