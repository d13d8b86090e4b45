/*
 * Robolectric tests of the quit flow around PollEventsService. Each test starts the service
 * through startService, which waits until the service is ready. It then sends exit, screen or
 * shutdown events and checks QuitValnorelManager's started flag, AppUtils' running flag, the
 * receivers' enabled states, and the services the shadow application records as stopped or
 * started. The service, call manager, account database and quit manager are reached through static
 * getInstance calls and can carry state from one test into the next. For that reason a Before
 * method resets the first application's record of the screen receiver, and the After method hangs
 * up calls, stops the quit, disconnects, deletes accounts and force-stops the service, in that
 * order. The grace period is waited out with real sleeps of up to 7 s.
 */
package com.valnorel.android.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import valnorel.CallTests;
import valnorel.Account;
import valnorel.Call;
import valnorel.CallManager;
import valnorel.AccountBuilder;
import valnorel.AccountCache;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.AppUtils;
import valnorel.DefaultStartupActions;
import valnorel.ExitIntent;
import valnorel.Protocol;
import valnorel.QuitValnorelManager;
import valnorel.RegistrationState;
import valnorel.TransportType;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leaving the app: the exit, the screen going off and the phone shutting down start the quit,
 * which stops the engine service after its grace period unless the screen comes back on first
 * (and neither quits during a call); the foreground state switches the app's receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class QuitAndScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs only the main-looper tasks already due; unlike idleFor, it does not move the looper's
     * clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends a service left running by an earlier test, as a forced stop does. */
    private static void stopRunningService() throws Exception {
        // Null when no service is left, in which case only the final idle runs.
        PollEventsService old = PollEventsService.getInstance();
        if (old != null) {
            // Drives the lifecycle methods directly, because the earlier test's controller is no
            // longer at hand.
            old.onStartCommand(new Intent().putExtra("internal_force_stop", true), 0, 99);
            old.onDestroy();
            // Waits up to 50 rounds of 100 ms, about 5 s, for the running flag to drop.
            for (int i = 0; i < 50 && PollEventsService.isRunning(); i++) {
                Thread.sleep(100);
            }
        }
        idle();
    }

    private static ServiceController<PollEventsService> startService(Intent intent) throws Exception {
        // A null intent makes a plain start; a start intent taken from the shadow can be passed in
        // to replay it.
        ServiceController<PollEventsService> controller =
                Robolectric.buildService(PollEventsService.class, intent).create().startCommand(0, 1);
        // Waits up to about 5 s for isReady and returns the controller either way, leaving any
        // failure to the test's asserts.
        for (int i = 0; i < 50 && !controller.get().isReady(); i++) {
            Thread.sleep(100);
        }
        idle();
        return controller;
    }

    /**
     * AppUtils keeps the process's first application object; in a test run that is an earlier
     * test's, whose registered receivers Robolectric has since dropped. Its record of the screen
     * receiver is brought in line, as it would be in a process of its own.
     */
    @Before
    public void forgetEarlierTestsReceivers() {
        // Read by reflection from AppUtils' private static field named app.
        ValnorelApp first = ReflectionHelpers.getStaticField(AppUtils.class, "app");
        // Only an object left over from another test is changed; this test's own application keeps
        // its record.
        if (first != ValnorelApp.getInstance()) {
            ReflectionHelpers.setField(first, "screenReceiverRegistered", false);
        }
    }

    private int enabledState(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    private boolean screenReceiverRegistered() {
        // The screen receiver is found among the receivers registered at runtime, by its
        // SCREEN_OFF action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) {
                return true;
            }
        }
        return false;
    }

    private static RegistrationState accountState() {
        Account account = ValnorelApp.getInstance().core.getActiveAccount();
        // Null when the core has no active account, which keeps waitForReadyAccount polling.
        return account == null ? null : account.getRegisteredUser().getStatus();
    }

    private void addRegisteredAccount() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AccountConfig config = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app);
        CallTests.saveAccount(config);
        waitForReadyAccount();
    }

    private static void waitForReadyAccount() throws Exception {
        // Each round advances the main looper's clock by 200 ms and sleeps 100 ms of real time,
        // for up to 50 rounds.
        for (int i = 0; i < 50 && accountState() != RegistrationState.READY; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertEquals(RegistrationState.READY, accountState());
    }

    @After
    public void tearDown() throws Exception {
        for (Call call : CallManager.getInstance().getAllCalls()) {
            // Ends each call as if the far side had hung up; the call's string id is parsed to the
            // int the simulation takes.
            VoipContext.getInstance().simulateRemoteHangup(Integer.parseInt(call.getId()));
        }
        for (int i = 0; i < 50 && !CallManager.getInstance().getAllCalls().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        // Stopped here so that a quit still started does not carry into the next test's checks.
        QuitValnorelManager.getInstance().stop();
        ValnorelApp.getInstance().wrapper.disconnectAll(false);
        AccountDatabase.getInstance().deleteAllAccounts();
        // Refreshed so the cache drops the accounts just deleted.
        AccountCache.getInstance().refresh();
        stopRunningService();
    }

    @Test
    public void exitStopsTheEngineServiceAfterItsGracePeriod() throws Exception {
        ServiceController<PollEventsService> controller = startService(null);
        assertTrue(AppUtils.isValnorelRunning());

        AppUtils.exitApp();
        idle();
        assertTrue(QuitValnorelManager.getInstance().isStarted());
        assertFalse(AppUtils.isValnorelRunning());
        // Exit turns the outgoing-call receiver off at once, before the service stops.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(NewOutgoingCallReceiver.class));
        boolean exitSent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The |= keeps the flag true once any broadcast has matched.
            exitSent |= ExitIntent.getExitAction().equals(sent.getAction());
            if ("com.valnorel.android.phone.START_QUIT_VALNOREL".equals(sent.getAction())) {
                // The quit receiver is in the manifest: from Android 8 on only a broadcast
                // addressed to the app reaches it.
                assertEquals(app.getPackageName(), sent.getPackage());
            }
        }
        assertTrue(exitSent);

        // No stop is recorded after 3 s, but one is after 6 s, so the grace period ends between
        // the two.
        Thread.sleep(3000);
        assertNull(shadowOf(app).getNextStoppedService());
        Thread.sleep(3000);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PollEventsService.class.getName(), stopped.getComponent().getClassName());

        // The shadow only records the stop request; destroy runs onDestroy so that isRunning
        // drops.
        controller.destroy();
        for (int i = 0; i < 50 && PollEventsService.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(PollEventsService.isRunning());
        assertFalse(QuitValnorelManager.getInstance().isStarted());
    }

    @Test
    public void screenOffStartsTheQuitAndScreenOnCancelsIt() throws Exception {
        startService(null);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(QuitValnorelManager.getInstance().isStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(QuitValnorelManager.getInstance().isStarted());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The stop-quit broadcast must be the last one sent, so screen-on sends nothing after it.
        Intent stopQuit = sent.get(sent.size() - 1);
        assertEquals("com.valnorel.android.phone.STOP_QUIT_VALNOREL", stopQuit.getAction());
        assertEquals(app.getPackageName(), stopQuit.getPackage());
        // Waits 6 s, as long as the exit test's wait, and finds no stop recorded, so the cancelled
        // quit never stopped the service.
        Thread.sleep(6000);
        assertNull(shadowOf(app).getNextStoppedService());

        // Allowed to run in the background, the app ignores the screen.
        ValnorelApp.getInstance().getPrefs().edit()
                .putBoolean(app.getString(R.string.pref_key_run_in_background), true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(QuitValnorelManager.getInstance().isStarted());
    }

    @Test
    public void screenOffStopsTheEngineAndScreenOnBringsTheAccountBack() throws Exception {
        ServiceController<PollEventsService> controller = startService(null);
        addRegisteredAccount();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent stopped = null;
        // Polls up to 70 times at 100 ms, about 7 s, for the grace period to end in a stop.
        for (int i = 0; i < 70 && stopped == null; i++) {
            Thread.sleep(100);
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertEquals(PollEventsService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
        for (int i = 0; i < 50 && VoipContext.getInstance().isStarted(); i++) {
            Thread.sleep(100);
        }
        assertFalse(PollEventsService.isRunning());
        assertFalse(VoipContext.getInstance().isStarted());

        // Clears earlier starts so the loop below sees only those caused by SCREEN_ON.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent restart = null;
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
             started = shadowOf(app).getNextStartedService()) {
            // Starts that carry EXTRA_SHOW_INIT_TEXT are passed over; the last start without it is
            // the restart replayed below.
            if (!started.hasExtra("EXTRA_SHOW_INIT_TEXT")) {
                restart = started;
            }
        }
        assertEquals(PollEventsService.class.getName(), restart.getComponent().getClassName());
        // The shadow only records the restart, so a fresh controller runs it before the account
        // must be ready again.
        startService(restart);
        waitForReadyAccount();
    }

    @Test
    public void neitherExitNorScreenOffQuitsDuringACall() throws Exception {
        startService(null);
        addRegisteredAccount();
        // Places the call through the same receiver the call action goes through.
        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createCallIntent(app, "5551234", null, null));
        Call call = null;
        for (int i = 0; i < 50 && call == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            call = CallManager.getInstance().getBestCall();
        }
        VoipContext.getInstance().simulateRemoteAnswer(Integer.parseInt(call.getId()));
        // 20 rounds advance the looper's clock by 4 s in total after the answer, letting the call
        // settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(CallManager.getInstance().hasActiveOrHeldCall());

        // Reset so the toast read below can only come from this exit.
        ShadowToast.reset();
        AppUtils.exitApp();
        idle();
        // Exit is refused with a toast and leaves the running flag on and the quit not started.
        assertEquals(app.getString(R.string.toast_cannot_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(AppUtils.isValnorelRunning());
        assertFalse(QuitValnorelManager.getInstance().isStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(QuitValnorelManager.getInstance().isStarted());
    }

    @Test
    public void foregroundStateSwitchesTheReceiversAndTheRunningFlag() {
        ValnorelApp valnorel = ValnorelApp.getInstance();

        valnorel.setForegroundState(true);
        idle();
        assertTrue(AppUtils.isValnorelRunning());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(NewOutgoingCallReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(ConnectivityReceiver.class));
        assertTrue(screenReceiverRegistered());

        valnorel.setForegroundState(false);
        idle();
        assertFalse(AppUtils.isValnorelRunning());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(NewOutgoingCallReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(ConnectivityReceiver.class));
        assertFalse(screenReceiverRegistered());
    }

    @Test
    public void startupActionsStartTheServiceAndShutdownExitsTheApp() throws Exception {
        // Stops any leftover service first, so the start recorded below is the one the startup
        // actions made.
        stopRunningService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new DefaultStartupActions().perform(activity);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PollEventsService.class.getName(), started.getComponent().getClassName());
        startService(started);
        assertTrue(AppUtils.isValnorelRunning());

        // Shutdown turns the running flag off and starts the quit, as the screen going off does.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertFalse(AppUtils.isValnorelRunning());
        assertTrue(QuitValnorelManager.getInstance().isStarted());
    }
}
