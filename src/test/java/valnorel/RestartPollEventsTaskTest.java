/*
 * Drives RestartPollEventsTask against a service run by Robolectric's service controller. The test
 * plays the system's part by taking the service starts the app requests from the shadow
 * application and delivering them itself. It brings an account to READY and runs the task, then
 * checks the wait dialog. It passes the force-stop start to the first service and destroys it,
 * then starts a second service with the next plain start and waits for the listener. The @After
 * hook removes the accounts and stops the service.
 */
package valnorel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Restarting the engine service from the settings: a running service is forced to stop, started
 * again once it has stopped, and the wait dialog closes when it is back with the accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartPollEventsTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates and starts the service with the given intent (null for a plain start), waits up to
     * about 5 s for it to be ready, then runs pending main-looper tasks.
     */
    private static ServiceController<PollEventsService> start(Intent intent) throws Exception {
        ServiceController<PollEventsService> controller =
                Robolectric.buildService(PollEventsService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 50 && !controller.get().isReady(); i++) {
            Thread.sleep(100);
        }
        idle();
        return controller;
    }

    /** Waits for a service start the app asks for whose intent has (or lacks) the force-stop extra. */
    private Intent nextStart(boolean forceStop) throws Exception {
        for (int i = 0; i < 50; i++) {
            idle();
            for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                 started = shadowOf(app).getNextStartedService()) {
                if (started.hasExtra("internal_force_stop") == forceStop && !started.hasExtra("EXTRA_SHOW_INIT_TEXT")) {
                    return started;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static RegistrationState accountState() {
        Account account = ValnorelApp.getInstance().core.getActiveAccount();
        // Null when no account is active, which keeps the wait loop going.
        return account == null ? null : account.getRegisteredUser().getStatus();
    }

    private static void waitForReadyAccount() throws Exception {
        for (int i = 0; i < 50 && accountState() != RegistrationState.READY; i++) {
            // Moves the looper clock 200 ms forward, so delayed registration steps run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertEquals(RegistrationState.READY, accountState());
    }

    @After
    public void removeAccounts() throws Exception {
        CallTests.removeAccountsAndStopService();
    }

    @Test
    public void runningServiceIsStoppedStartedAgainAndTheDialogCloses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<PollEventsService> first = start(null);
        AccountConfig config = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app);
        CallTests.saveAccount(config);
        waitForReadyAccount();
        // Forgets the starts recorded so far, so nextStart sees only those the task requests.
        shadowOf(app).clearStartedServices();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener set a flag the test reads.
        final boolean[] finished = {false};

        new RestartPollEventsTask(activity, new RestartPollEventsTask.RestartListener() {
            @Override
            public void onRestartFinished() {
                finished[0] = true;
            }
        }).execute();
        // execute shows the wait dialog at once, before the service stops.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.poll_event_service_restart_dialog_msg,
                activity.getString(R.string.application_name)),
                ((TextView) dialog.findViewById(R.id.screen_wait_text)).getText().toString());

        Intent stop = nextStart(true);
        assertNotNull(stop);
        // Delivering the force-stop intent and destroying the service does the system's part; only
        // after that does the task's plain start turn up.
        first.withIntent(stop).startCommand(0, 2);
        first.destroy();
        Intent again = nextStart(false);
        assertNotNull(again);
        // Between the stop and the new start no service runs, yet the dialog stays up.
        assertFalse(PollEventsService.isRunning());
        assertTrue(dialog.isShowing());

        ServiceController<PollEventsService> second = start(again);
        for (int i = 0; i < 50 && !finished[0]; i++) {
            idle();
            Thread.sleep(100);
        }
        // The listener fires once the second service is ready, and the dialog closes with it.
        assertTrue(finished[0]);
        assertFalse(dialog.isShowing());
        assertSame(second.get(), PollEventsService.getInstance());
        assertTrue(VoipContext.getInstance().isStarted());
        // The account runs again in the restarted engine.
        waitForReadyAccount();
        // The stored account is loaded once into the new core.
        assertEquals(1, ValnorelApp.getInstance().core.getAccounts().size());
    }
}
