/*
 * Tracks whether the device has a usable network, applies the user's per-network-type preferences,
 * holds a Wi-Fi lock and runs Wi-Fi scans while disconnected. Connectivity broadcasts go to
 * onNetworkChange, which feeds onConnectionChanged; when no network looks connected, an
 * AsyncPing's ConnectionCallback feeds it again from the ping thread. Each state transition bumps
 * a counter, and startConsumer turns one pending count into a VoipContext notification plus a
 * NetworkChangeWorker thread, while consumerRunning blocks a second start. Policy changes reach
 * the app wrapper through notifyNetworkPolicy.
 */
package valnorel;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.voxsun.www.R;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

public class NetworkMonitor {
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private SharedPreferences prefs;
    private Context mContext = null;
    private final ValnorelApp app = ValnorelApp.getInstance();
    private final Object stateLock = new Object();
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this monitor, and the scan timeout runs there.
     */
    final Handler handler = new Handler();
    private ConnectivityManager connectivityManager = null;
    private WifiManager.WifiLock wifiLock = null;
    WifiManager wifiManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private IntentFilter scanFilter = null;
    private final BroadcastReceiver scanReceiver = new WifiScanReceiver();
    /**
     * Latch so that onNetworkDisallowed is sent once per disallowed spell; it is cleared when an
     * allowed, connected state is reported.
     */
    private boolean notifiedDisconnect = false;
    /**
     * Set by startConsumer before a worker starts and cleared there only when VoipContext throws;
     * while it is true, pending counts wait.
     */
    volatile boolean consumerRunning = false;
    /**
     * True while the scan receiver is registered and the timeout is posted; it guards against
     * registering twice and against unregistering when not registered.
     */
    private boolean scanScheduled = false;
    /**
     * Type of the last active network seen by onNetworkChange, written to the log on connect.
     */
    private int networkType;
    private NetworkInfo activeNetworkInfo = null;
    /**
     * Number of network changes not yet handed to a consumer; each transition adds one and each
     * started consumer removes one.
     */
    private int counter = 0;
    private ConnectionState state = ConnectionState.NOT_CONNECTED;
    private boolean keepAliveWifi = false;
    private boolean runOnWifi = true;
    private boolean runOnTwoG = true;
    private boolean runOnThreeG = true;
    private boolean runOnFourG = true;
    private TelephonyManager telephonyManager = null;
    /**
     * Posted 30 seconds after a scan starts and cancelled when the scan stops.
     */
    private Runnable scanTimeout = new WifiScanTask(this);

    public NetworkMonitor(Context context) {
        this.mContext = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        this.telephonyManager = (TelephonyManager) this.app.getSystemService("phone");
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        // The keep-alive flag and each run-on flag default to true when the preference is missing.
        this.keepAliveWifi = this.app.getPrefs().getBoolean(this.mContext.getText(R.string.pref_key_keep_alive_wifi).toString(), true);
        this.runOnWifi = this.app.getPrefs().getBoolean(this.mContext.getText(R.string.pref_key_run_on_wifi).toString(), true);
        this.runOnTwoG = this.app.getPrefs().getBoolean(this.mContext.getText(R.string.pref_key_run_on_two_g).toString(), true);
        this.runOnThreeG = this.app.getPrefs().getBoolean(this.mContext.getText(R.string.pref_key_run_on_three_g).toString(), true);
        this.runOnFourG = this.app.getPrefs().getBoolean(this.mContext.getText(R.string.pref_key_run_on_four_g).toString(), true);
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (this.activeNetworkInfo != null) {
            this.networkType = this.activeNetworkInfo.getType();
        }
        // Only the connected case is detected here; a missing or unconnected network keeps
        // NOT_CONNECTED.
        checkInitialState();
        // The wake lock must exist before startScan, which acquires it.
        this.wakeLock = ((PowerManager) this.mContext.getSystemService("power")).newWakeLock(1, "NetworkConnection");
        if (this.state.equals(ConnectionState.NOT_CONNECTED)) {
            startScan();
        }
        // Holds the saved Wi-Fi sleep setting for restoreWifiSleepPolicy; it is assigned after
        // startScan, which does not read it.
        this.prefs = this.mContext.getSharedPreferences("saved_wifi_policy", 0);
    }

    public void checkInitialState() {
        if (this.activeNetworkInfo == null) {
            // Refreshes the manager and asks again when the constructor saw no active network.
            this.connectivityManager = (ConnectivityManager) this.mContext.getSystemService("connectivity");
            this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        }
        if (this.activeNetworkInfo != null && this.activeNetworkInfo.isConnected()) {
            // Only ever sets CONNECTED; an unconnected network leaves the state unchanged.
            this.state = ConnectionState.CONNECTED;
        }
    }

    public ConnectionState getState() {
        return this.state;
    }

    /**
     * Tells whether the user's preferences allow running on the current network type.
     */
    public boolean isNetworkAllowed() {
        boolean allowed;
        // Refreshed on each call, so the answer follows the current network rather than the one
        // seen at the last broadcast.
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        this.telephonyManager = (TelephonyManager) this.app.getSystemService("phone");
        int networkType = this.telephonyManager.getNetworkType();
        // No active network is judged by the Wi-Fi preference alone, the same as a type 1 network.
        if (this.activeNetworkInfo == null || this.activeNetworkInfo.getType() == 1) {
            if (this.runOnWifi) {
                allowed = true;
            } else {
                if (DBG) {
                    Log2.d("NetworkConnection", "  Network type is: " + networkType + " WIFI");
                }
                allowed = false;
            }
        } else {
            // Each listed telephony type code reads one of the 2G, 3G or 4G flags, e.g. 13 reads
            // runOnFourG and 3 reads runOnThreeG, while any unlisted code, such as 0, is allowed.
            switch (networkType) {
                case 1:
                    allowed = this.runOnTwoG;
                    break;
                case 2:
                    if (DBG) {
                        Log2.d("NetworkConnection", "2");
                    }
                    allowed = this.runOnTwoG;
                    break;
                case 3:
                    if (DBG) {
                        Log2.d("NetworkConnection", "3");
                    }
                    allowed = this.runOnThreeG;
                    break;
                case 4:
                    if (DBG) {
                        Log2.d("NetworkConnection", "4");
                    }
                    allowed = this.runOnTwoG;
                    break;
                case 5:
                    if (DBG) {
                        Log2.d("NetworkConnection", "5");
                    }
                    allowed = this.runOnThreeG;
                    break;
                case 6:
                    if (DBG) {
                        Log2.d("NetworkConnection", "6");
                    }
                    allowed = this.runOnThreeG;
                    break;
                case 7:
                    if (DBG) {
                        Log2.d("NetworkConnection", "7");
                    }
                    allowed = this.runOnThreeG;
                    break;
                case 8:
                    if (DBG) {
                        Log2.d("NetworkConnection", "8");
                    }
                    allowed = this.runOnThreeG;
                    break;
                case 9:
                    if (DBG) {
                        Log2.d("NetworkConnection", "9");
                    }
                    allowed = this.runOnThreeG;
                    break;
                case 10:
                    if (DBG) {
                        Log2.d("NetworkConnection", "10");
                    }
                    allowed = this.runOnThreeG;
                    break;
                case 11:
                    if (DBG) {
                        Log2.d("NetworkConnection", "11");
                    }
                    allowed = this.runOnTwoG;
                    break;
                case 12:
                    allowed = this.runOnThreeG;
                    break;
                case 13:
                    allowed = this.runOnFourG;
                    break;
                case 14:
                    allowed = this.runOnThreeG;
                    break;
                case 15:
                    allowed = this.runOnThreeG;
                    break;
                default:
                    allowed = true;
                    break;
            }
        }
        return allowed;
    }

    public void stop() {
        // Resets the state without notifying the wrapper or the consumer.
        this.state = ConnectionState.NOT_CONNECTED;
        stopScan();
    }

    public boolean isConnected() {
        return this.state.equals(ConnectionState.RECONNECTED) || this.state.equals(ConnectionState.CONNECTED);
    }

    public void setKeepAliveWifi(boolean keepAliveWifi) {
        this.keepAliveWifi = keepAliveWifi;
        // Restarting the scan makes startScan, whose guard reads keepAliveWifi, see the new value;
        // stopScan first clears scanScheduled so the restart is not blocked.
        if (this.state == ConnectionState.DISCONNECTED) {
            stopScan();
            startScan();
        }
        if (this.keepAliveWifi) {
            acquireWifiLock();
        } else {
            releaseWifiLock();
        }
    }

    public void setRunOnNetwork(String key, boolean enabled) {
        String wifiKey = this.mContext.getText(R.string.pref_key_run_on_wifi).toString();
        String twoGKey = this.mContext.getText(R.string.pref_key_run_on_two_g).toString();
        String threeGKey = this.mContext.getText(R.string.pref_key_run_on_three_g).toString();
        String fourGKey = this.mContext.getText(R.string.pref_key_run_on_four_g).toString();
        // Keys match case-insensitively; an unknown key changes no flag but still re-runs the
        // policy check.
        if (key.equalsIgnoreCase(wifiKey)) {
            Log2.d("NetworkConnection", wifiKey);
            this.runOnWifi = enabled;
        } else if (key.equalsIgnoreCase(twoGKey)) {
            Log2.d("NetworkConnection", twoGKey);
            this.runOnTwoG = enabled;
        } else if (key.equalsIgnoreCase(threeGKey)) {
            Log2.d("NetworkConnection", threeGKey);
            this.runOnThreeG = enabled;
        } else if (key.equalsIgnoreCase(fourGKey)) {
            Log2.d("NetworkConnection", fourGKey);
            this.runOnFourG = enabled;
        }
        notifyNetworkPolicy();
    }

    public void acquireWifiLock() {
        if (this.keepAliveWifi) {
            if (this.wifiLock == null) {
                // Not reference counted, so one release frees it however often acquire ran.
                this.wifiLock = this.wifiManager.createWifiLock(1, "NetworkConnection.WifiLock");
                this.wifiLock.setReferenceCounted(false);
            }
            if (!this.wifiLock.isHeld()) {
                // On these older releases the Wi-Fi sleep setting is saved and then overridden
                // before the lock is taken; releaseWifiLock restores it.
                if (VersionCheck.isBeforeJellyBeanMr1()) {
                    saveWifiSleepPolicy();
                    disableWifiSleep();
                }
                this.wifiLock.acquire();
            }
        }
    }

    public void releaseWifiLock() {
        // Restoring only when the lock was held pairs each restore with the save done when the
        // lock was acquired.
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            if (VersionCheck.isBeforeJellyBeanMr1()) {
                restoreWifiSleepPolicy();
            }
        }
    }

    public void onNetworkChange(Intent intent) {
        String action = intent.getAction();
        if (DBG) {
            Log2.d("NetworkConnection", "onNetworkChange: action = " + action);
        }
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
            if (DBG) {
                Log2.d("NetworkConnection", "onNetworkChange: networkInfo = " + activeNetworkInfo);
            }
            if (activeNetworkInfo != null) {
                // networkType is updated only after this call, so the type logged inside it is the
                // one from the previous broadcast.
                onConnectionChanged(activeNetworkInfo.isConnected());
                // Type 1 is the type that isNetworkAllowed treats as Wi-Fi; any other type drops
                // the lock.
                if (activeNetworkInfo.getType() == 1) {
                    acquireWifiLock();
                } else {
                    releaseWifiLock();
                }
                this.networkType = activeNetworkInfo.getType();
            }
            // For an unconnected network the state is thus reported twice: false right now, then
            // the ping's result from the ping thread.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                // Verify the connection state by pinging a public host
                new AsyncPing(new ConnectionCallback(), "android.com");
            }
        }
    }

    private void notifyNetworkPolicy() {
        // Example: two disallowed checks in a row send onNetworkDisallowed once, because the
        // second returns early; onNetworkAllowed, by contrast, is sent on every call while
        // connected and allowed.
        if (!isNetworkAllowed()) {
            if (this.notifiedDisconnect) {
                return;
            }
            this.notifiedDisconnect = true;
            this.app.wrapper.onNetworkDisallowed();
        }
        if ((this.state.equals(ConnectionState.CONNECTED) || this.state.equals(ConnectionState.RECONNECTED)) && isNetworkAllowed()) {
            this.app.wrapper.onNetworkAllowed();
            this.notifiedDisconnect = false;
        }
    }

    private void startScan() {
        // Scans run only with keep-alive on and Wi-Fi enabled, and at most one is scheduled at a
        // time.
        if (this.keepAliveWifi && this.wifiManager.isWifiEnabled() && !this.scanScheduled) {
            this.scanScheduled = true;
            if (this.scanFilter == null) {
                this.scanFilter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
            }
            this.mContext.registerReceiver(this.scanReceiver, this.scanFilter);
            // Removing the callback first leaves a single pending timeout.
            this.handler.removeCallbacks(this.scanTimeout);
            this.handler.postDelayed(this.scanTimeout, 30000L);
            this.wakeLock.acquire();
        }
    }

    private void stopScan() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the flag check.
        if (this.scanScheduled) {
            this.handler.removeCallbacks(this.scanTimeout);
            this.scanScheduled = false;
            this.mContext.unregisterReceiver(this.scanReceiver);
        }
        // The wake lock is released whenever it is held, even if no scan was scheduled.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    private void saveWifiSleepPolicy() {
        SharedPreferences.Editor edit = this.prefs.edit();
        // Falls back to 0 when the setting is absent.
        edit.putInt("network_wifi_policy", Settings.System.getInt(this.mContext.getContentResolver(), "wifi_sleep_policy", 0));
        edit.apply();
    }

    private void disableWifiSleep() {
        ContentResolver contentResolver = this.mContext.getContentResolver();
        // A SecurityException leaves the system setting unchanged.
        try {
            Settings.System.putInt(contentResolver, "wifi_sleep_policy", 2);
        } catch (SecurityException e) {
        }
    }

    private void restoreWifiSleepPolicy() {
        SharedPreferences.Editor edit = this.prefs.edit();
        ContentResolver contentResolver = this.mContext.getContentResolver();
        try {
            // Restores the saved value, or 0 if nothing was saved.
            Settings.System.putInt(contentResolver, "wifi_sleep_policy", this.prefs.getInt("network_wifi_policy", 0));
        } catch (SecurityException e) {
        }
        edit.apply();
    }

    private void onConnectionChanged(boolean connected) {
        // The poll service check runs even when the app is not running.
        startPollService();
        if (AppUtils.isValnorelRunning()) {
            // stateLock serialises the broadcast path and the ping thread, which both call in
            // here.
            synchronized (this.stateLock) {
                // Policy is reported before and after the transition, so both the old and the new
                // state reach the wrapper.
                notifyNetworkPolicy();
                // Transitions: losing a connection gives DISCONNECTED and starts a scan; a
                // connection from NOT_CONNECTED gives CONNECTED, from DISCONNECTED gives
                // RECONNECTED, and while already connected it only queues another change. A loss
                // from NOT_CONNECTED or DISCONNECTED changes nothing.
                if (!connected && (this.state.equals(ConnectionState.CONNECTED) || this.state.equals(ConnectionState.RECONNECTED))) {
                    this.state = ConnectionState.DISCONNECTED;
                    logState(this.state.toString());
                    startScan();
                    // Each transition queues one change for the consumer.
                    incrementAndStart();
                } else if (connected && this.state.equals(ConnectionState.NOT_CONNECTED)) {
                    this.state = ConnectionState.CONNECTED;
                    logState(this.state.toString());
                    logState(String.valueOf(this.networkType));
                    AppUtils.startPollService();
                    incrementAndStart();
                    stopScan();
                } else if (connected && this.state.equals(ConnectionState.DISCONNECTED)) {
                    this.state = ConnectionState.RECONNECTED;
                    logState(this.state.toString());
                    logState(String.valueOf(this.networkType));
                    incrementAndStart();
                    stopScan();
                } else if (connected && (this.state.equals(ConnectionState.CONNECTED) || this.state.equals(ConnectionState.RECONNECTED))) {
                    logState(this.state.toString());
                    logState(String.valueOf(this.networkType));
                    incrementAndStart();
                }
                // Reached when a loss arrives before any connection, so a scan keeps looking.
                if (this.state.equals(ConnectionState.NOT_CONNECTED)) {
                    startScan();
                }
                // On devices whose Build.MANUFACTURER matches this value, a DISCONNECTED state is
                // overridden to RECONNECTED when the active network is type 0 and connected or
                // connecting.
                if ("HTC".equalsIgnoreCase(Build.MANUFACTURER) && this.state.equals(ConnectionState.DISCONNECTED)) {
                    NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.getType() == 0 && activeNetworkInfo.isConnectedOrConnecting()) {
                        this.state = ConnectionState.RECONNECTED;
                        incrementAndStart();
                        stopScan();
                    }
                }
                notifyNetworkPolicy();
            }
        }
    }

    private void logState(String message) {
        VoipContext instance = VoipContext.getInstance();
        // Lines are written only while VoipContext reports the poll service active; a
        // ServiceException drops the banner.
        if (instance.isPollServiceActive()) {
            try {
                instance.logLine("************************************************************************************************************************");
                instance.logLine("***");
                instance.logLine("*** " + message);
                instance.logLine("***");
                instance.logLine("************************************************************************************************************************");
            } catch (ServiceException e) {
            }
        }
    }

    /**
     * Turns the ping outcome into a connected or disconnected report.
     */
    class ConnectionCallback implements DnsCallback {
        private ConnectionCallback() {
        }

        @Override
        public void onResolved() {
            NetworkMonitor.this.onConnectionChanged(true);
        }

        @Override
        public void onResolveFailed() {
            NetworkMonitor.this.onConnectionChanged(false);
        }
    }

    class WifiScanReceiver extends BroadcastReceiver {
        private WifiScanReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ScanResult scanResult = null;
            // Picks the strongest result; on equal levels the earlier one is kept, since
            // compareSignalLevel then returns 0.
            if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
                List<ScanResult> scanResults = NetworkMonitor.this.wifiManager.getScanResults();
                if (scanResults != null) {
                    int size = scanResults.size();
                    for (int i = 0; i < size; i++) {
                        ScanResult candidate = scanResults.get(i);
                        if (scanResult == null || WifiManager.compareSignalLevel(scanResult.level, candidate.level) < 0) {
                            scanResult = candidate;
                        }
                    }
                }
                if (scanResult != null) {
                    // Enable the configured network matching the strongest access point
                    String quoteSsid = NetworkMonitor.quoteSsid(scanResult.SSID);
                    List<WifiConfiguration> configuredNetworks = NetworkMonitor.this.wifiManager.getConfiguredNetworks();
                    if (configuredNetworks != null) {
                        int size = configuredNetworks.size();
                        for (int i = 0; i < size; i++) {
                            WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
                            // Every configured entry with that SSID is enabled, and the true
                            // argument asks the system to connect to it.
                            if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals(quoteSsid)) {
                                NetworkMonitor.this.wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                            }
                        }
                    }
                }
            }
        }
    }

    final void startConsumer() {
        // Starts nothing while a consumer runs or no change is pending; e.g. two transitions
        // during a run leave the counter at 2 for later calls.
        if (!this.consumerRunning && getCounter() > 0) {
            try {
                this.consumerRunning = true;
                // The count is taken before notifying VoipContext; if that throws, the flag is
                // cleared but the count stays taken.
                decrementCounter();
                VoipContext.getInstance().onNetworkChanged();
                new Thread(new NetworkChangeWorker(this)).start();
            } catch (ServiceException e) {
                this.consumerRunning = false;
            }
        }
    }

    private synchronized void incrementCounter() {
        this.counter++;
    }

    private synchronized void decrementCounter() {
        this.counter--;
    }

    private synchronized int getCounter() {
        return this.counter;
    }

    /**
     * Synchronized on this like the counter methods, so the increment and the check in
     * startConsumer happen together.
     */
    private synchronized void incrementAndStart() {
        incrementCounter();
        startConsumer();
    }

    private void startPollService() {
        // Only starts the service when the app flags a configuration change.
        if (this.app.configChanged) {
            this.app.startService(new Intent(this.app, PollEventsService.class));
        }
    }

    private static String quoteSsid(String ssid) {
        String quoted;
        // Example: MyNet becomes "MyNet", an already quoted name is unchanged, and null or empty
        // gives an empty string.
        if (TextUtils.isEmpty(ssid)) {
            quoted = "";
        } else {
            quoted = ssid;
            // Index of the last character; a lone quote character counts as already quoted because
            // it is both first and last.
            int length = ssid.length() - 1;
            if (length >= 0 && (ssid.charAt(0) != '\"' || ssid.charAt(length) != '\"')) {
                quoted = '\"' + ssid + '\"';
            }
        }
        return quoted;
    }
}
