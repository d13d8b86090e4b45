/*
 * Robolectric test of ConnectivityReceiver. The test toggles ValnorelApp's foreground flag, idles
 * the main looper and reads the receiver's enabled state from the package manager. Between the two
 * toggles, it makes the shadow ConnectivityManager report a disconnected Wi-Fi network and calls
 * the receiver directly. After that, the call manager's state must read DISCONNECTED.
 */
package com.valnorel.android.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import valnorel.ConnectionState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connectivity receiver: switched on while the app is in front, it hands each network change
 * to the network monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    private static void wifiLost() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a Wi-Fi network as the active one, in the DISCONNECTED state and detailed state,
        // with subtype 0 and marked available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void receiverIsOnWhileInFrontAndHandsTheChangeToTheMonitor() {
        ValnorelApp app = ValnorelApp.getInstance();
        ComponentName receiver = new ComponentName(app, ConnectivityReceiver.class);
        app.setForegroundState(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        // Before any change the call manager reads CONNECTED, so the later DISCONNECTED comes from
        // the receiver's call.
        assertEquals(ConnectionState.CONNECTED, app.callManager.getState());

        wifiLost();
        // onReceive is called directly rather than through a broadcast, so this step does not
        // depend on the receiver being enabled.
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ConnectionState.DISCONNECTED, app.callManager.getState());

        app.setForegroundState(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
