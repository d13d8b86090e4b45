/*
 * Checks that the event-polling service's foreground notification follows the active account as it
 * goes from none, to READY, to FAILED, and that the status preference changes the priority of the
 * posted notification. startService must run first, because refreshed sends its intent to that
 * same controller. refreshed empties the app's queue of started-service intents and sends the last
 * refresh intent it finds to the service. Every helper works on the one Robolectric application.
 * The @After step removes the saved accounts and stops the service, so each test starts with no
 * account.
 */
package com.valnorel.android.phone;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import valnorel.Account;
import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AppRater;
import valnorel.CallTests;
import valnorel.Protocol;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.TransportType;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine service's notification (id 4) follows the default account's registration: the
 * engine's user-state event (101) makes the app refresh it through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main-looper tasks due within the next 200 ms of simulated time, so work the app and
     * service posted is done before anything is asserted.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * RECORD_AUDIO is granted before the service is created. Readiness is then polled in real
     * time, up to 50 checks 100 ms apart (about 5 s). If the service never gets ready, the loop
     * just ends and the assertions that follow fail instead.
     */
    private ServiceController<PollEventsService> startService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Start id 1 is used here; refreshed later delivers its intent with start id 2.
        ServiceController<PollEventsService> controller =
                Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        for (int i = 0; i < 50 && !controller.get().isReady(); i++) {
            Thread.sleep(100);
        }
        settle();
        return controller;
    }

    /**
     * Saves a SIP/UDP account, then polls up to 50 rounds. Each round settles the looper, reads
     * the core's active account and sleeps 100 ms. It returns that account's registered user once
     * it reports READY, and otherwise throws AssertionError.
     */
    private RegisteredUser addRegisteredAccount() throws Exception {
        AccountConfig config = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app);
        CallTests.saveAccount(config);
        for (int i = 0; i < 50; i++) {
            settle();
            Account account = ValnorelApp.getInstance().core.getActiveAccount();
            // The null check is needed because the active account may not exist yet in the first
            // rounds after saving.
            if (account != null && account.getRegisteredUser().getStatus() == RegistrationState.READY) {
                return account.getRegisteredUser();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the account did not register");
    }

    /** Hands the service the last refresh the app asked for and returns the notification shown. */
    private Notification refreshed(ServiceController<PollEventsService> controller) {
        // Every queued intent is read, so the queue is empty afterwards, and only the last one
        // with EXTRA_SHOW_INIT_TEXT is kept. For example, from the queue [A without the extra, B
        // with it, C with it], refresh ends as C.
        Intent refresh = null;
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
             started = shadowOf(app).getNextStartedService()) {
            if (started.hasExtra("EXTRA_SHOW_INIT_TEXT")) {
                refresh = started;
            }
        }
        assertNotNull(refresh);
        // The intent goes to the running service, and the id check makes sure the notification
        // returned is the one shown in the foreground under id 4.
        controller.withIntent(refresh).startCommand(0, 2);
        assertEquals(4, shadowOf(controller.get()).getLastForegroundNotificationId());
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    /**
     * Reads EXTRA_TEXT from the notification's extras; if no text was set, toString throws
     * NullPointerException.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @After
    public void removeAccounts() throws Exception {
        CallTests.removeAccountsAndStopService();
    }

    @Test
    public void userStateEventRefreshesTheServiceNotification() throws Exception {
        // Before any account exists, the foreground notification shows the no-account text.
        ServiceController<PollEventsService> controller = startService();
        assertEquals(app.getString(R.string.notification_user_no_account),
                text(shadowOf(controller.get()).getLastForegroundNotification()));

        RegisteredUser user = addRegisteredAccount();
        Notification online = refreshed(controller);
        // Both status strings take the account name as their format argument.
        assertEquals(app.getString(R.string.notification_status_online, user.getAccountName()), text(online));
        assertEquals(R.drawable.ic_notification_user_registered_lollipop, online.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.user_ready), online.color);

        // The FAILED state is set on the same user object and the event is sent straight to the
        // dispatcher. The looper is then settled so the app has queued its refresh intent before
        // refreshed reads the queue.
        user.setStatus(RegistrationState.FAILED);
        VoipContext.getInstance().getEventDispatcher().dispatch(101, user);
        settle();
        Notification failed = refreshed(controller);
        assertEquals(app.getString(R.string.notification_status_offline, user.getAccountName()), text(failed));
        assertEquals(R.drawable.ic_notification_user_failed_lollipop, failed.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.user_failed), failed.color);
    }

    @Test
    public void hidingTheStatusKeepsTheNotificationAtMinimumPriority() {
        // AppRater.app is the application whose preferences the notification listens to.
        String key = app.getString(R.string.show_service_notification_pref_key);
        // commit writes the preference synchronously, and notification 4 is read right afterwards,
        // with no looper idle in between.
        AppRater.app.getPrefs().edit().putBoolean(key, false).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification hidden = shadowOf(manager).getNotification(4);
        // Hiding the status lowers the notification to minimum priority. Masking with
        // FLAG_ONGOING_EVENT isolates that one bit, so the check proves the notification stays
        // ongoing.
        assertEquals(Notification.PRIORITY_MIN, hidden.priority);
        assertEquals(Notification.FLAG_ONGOING_EVENT, hidden.flags & Notification.FLAG_ONGOING_EVENT);

        AppRater.app.getPrefs().edit().putBoolean(key, true).commit();
        // Showing the status again brings the same notification id back to default priority.
        assertEquals(Notification.PRIORITY_DEFAULT, shadowOf(manager).getNotification(4).priority);
    }
}
