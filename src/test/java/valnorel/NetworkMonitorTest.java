/*
 * Drives the app's network monitor under Robolectric. Each step sets the shadow
 * ConnectivityManager's active network and sends the connectivity broadcast, then reads the
 * monitor's state or the active account's registration. networkIs, settle and waitFor all advance
 * the main looper, and the real sleeps between them give background threads time to post back
 * before the next check. The first test follows the state through wifi up, wifi down and mobile
 * up, then shows that nothing changes while the app is marked as not running. The second starts
 * the polling service and registers an account on wifi, then turns the run-on-wifi preference off
 * and on to watch registration drop and return.
 */
package valnorel;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network monitor: connectivity changes move its connection state, and the user's choice of
 * networks to run on stops the accounts on a network not allowed and brings them back.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    /**
     * The Robolectric application; the monitor reads the same system services and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs main-looper tasks due within the next 200 ms of simulated time, so short delayed posts
     * run as well as immediate ones.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The system's connectivity broadcast for the network given (null: none). */
    private void networkIs(NetworkInfo network) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network must be set before the broadcast, because the receiver reads
        // getActiveNetworkInfo when the broadcast arrives.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // A lost connection is checked once more by a ping on its own thread.
        Thread.sleep(500);
        // Runs on the main looper whatever the ping thread posted back during the sleep.
        settle();
    }

    /**
     * Both the detailed and the coarse state follow the connected flag, so they never disagree;
     * the subtype is 0 and the network is marked available.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Polls up to 50 times, about 100 ms apart plus looper time, so about 5 s in all. It returns
     * the active account's registered user once its status equals the state, and otherwise fails
     * naming the state.
     */
    private static RegisteredUser waitFor(RegistrationState state) throws Exception {
        for (int i = 0; i < 50; i++) {
            settle();
            // The account can still be null before the saved account is loaded, so it is checked
            // before its user is read.
            Account account = ValnorelApp.getInstance().core.getActiveAccount();
            if (account != null && account.getRegisteredUser().getStatus() == state) {
                return account.getRegisteredUser();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the account did not reach " + state);
    }

    @After
    public void removeAccounts() throws Exception {
        CallTests.removeAccountsAndStopService();
    }

    @Test
    public void connectivityChangesMoveTheConnectionState() throws Exception {
        // Without the running flag the broadcasts are not followed, as the last step of this test
        // shows.
        AppUtils.setValnorelRunning(true);
        NetworkMonitor monitor = ValnorelApp.getInstance().callManager;

        networkIs(network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(ConnectionState.CONNECTED, monitor.getState());

        networkIs(network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(ConnectionState.DISCONNECTED, monitor.getState());
        assertFalse(monitor.isConnected());

        // A connection after a loss reads RECONNECTED, not CONNECTED, even though the network type
        // has changed.
        networkIs(network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(ConnectionState.RECONNECTED, monitor.getState());
        assertTrue(monitor.isConnected());

        // While the app is not running, changes are not followed.
        AppUtils.setValnorelRunning(false);
        networkIs(network(ConnectivityManager.TYPE_MOBILE, false));
        // The state keeps its last followed value although the broadcast reported no connection.
        assertEquals(ConnectionState.RECONNECTED, monitor.getState());
    }

    @Test
    public void networkNotAllowedStopsTheAccountsUntilItIsAllowedAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Creates and starts the service, then waits up to about 5 s for it to report ready before
        // any network or account is set.
        Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        // Wifi has to be the active network so that switching off run-on-wifi below disallows the
        // current network.
        networkIs(network(ConnectivityManager.TYPE_WIFI, true));
        AccountConfig config = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app);
        CallTests.saveAccount(config);
        waitFor(RegistrationState.READY);
        NetworkMonitor monitor = ValnorelApp.getInstance().callManager;
        String wifiKey = app.getString(R.string.pref_key_run_on_wifi);

        // With wifi active, turning off its preference takes the account to DISCONNECTED and makes
        // isNetworkAllowed false.
        monitor.setRunOnNetwork(wifiKey, false);
        waitFor(RegistrationState.DISCONNECTED);
        assertFalse(monitor.isNetworkAllowed());

        // Allowing wifi again brings the account back to READY with no new connectivity broadcast
        // in between.
        monitor.setRunOnNetwork(wifiKey, true);
        waitFor(RegistrationState.READY);
    }
}
