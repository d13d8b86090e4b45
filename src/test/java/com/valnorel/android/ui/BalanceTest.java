/*
 * Checks the balance display against a local stub server that is started fresh before each test
 * and stopped after it. registeredDefault starts the engine service if needed and stores an
 * account with a templated balance URL. It makes that account the default, asks the account
 * receiver to register it, and polls until the core reports it READY with the expected password.
 * Only then is the main screen started, and awaitBalance polls the balance view until it has text.
 * The second test sees an empty balance while the password is refused and the full balance after
 * the account is updated in place.
 */
package com.valnorel.android.ui;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.valnorel.android.phone.AccountManagementReceiver;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.AccountUpdater;
import valnorel.Protocol;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.TransportType;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The balance of the default account on the main screen, fetched from the account's balance URL
 * (the stub server's provisioning host) once the account is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    /**
     * The ${...} placeholders are left in the URL for the app to fill from the account's fields.
     */
    private static final String BALANCE_URL =
            "https://provisioning.example/balance.php?u=${USERNAME}&p=${PASSWORD}&c=${CURRENCY}";

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        // The rule's temporary folder is handed to the server, and JUnit deletes it after each
        // test.
        StubServer.start(uploads.getRoot());
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Stores and registers the account and makes it the default one. */
    private static AccountConfig registeredDefault(String password) throws InterruptedException {
        // The service state is process-wide and is checked through a static call, so a service
        // still running is not created a second time.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        AccountConfig config = new AccountBuilder("sip.provider.example", password, Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(RuntimeEnvironment.getApplication());
        config.setBalanceUrl(BALANCE_URL);
        // insertAccount returns a long row id, which is cast to int and written back so the
        // default setting and the register request both name the stored row.
        int id = (int) AccountDatabase.getInstance().insertAccount(config);
        config.setAccountId(id);
        AccountDatabase.getInstance().setDefaultAccount(config);
        // The receiver is invoked directly rather than through a broadcast, so its onReceive runs
        // on this thread with the account id as extra.
        new AccountManagementReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.valnorel.android.phone.REGISTER_ACCOUNT").putExtra("account_id", id));
        // The loop waits up to 100 rounds, about ten seconds. The config is returned even if
        // registration never became ready, and the balance assertions then fail.
        for (int i = 0; i < 100 && !isReady(id, password); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return config;
    }

    private static boolean isReady(int accountId, String password) {
        RegisteredUser user = ValnorelApp.getInstance().core.findInfoByAccountId(accountId);
        // Comparing the password as well makes the wait in the second test end only once the
        // record with the new password is in effect.
        return user != null && user.getStatus() == RegistrationState.READY && password.equals(user.getPassword());
    }

    private static MainActivity startMainScreen() throws InterruptedException {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop allows up to 30 rounds, about three seconds; awaitBalance does the further
        // idling.
        for (int i = 0; i < 30 && activity.findViewById(R.id.splash_id).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return activity;
    }

    private static String awaitBalance(MainActivity activity, int seconds) throws InterruptedException {
        TextView balance = activity.findViewById(R.id.balance_view);
        // The loop runs seconds * 10 rounds of 100 ms, so 10 gives 100 rounds, about ten seconds.
        // Whatever text is there at timeout is returned, so "" means no balance arrived.
        for (int i = 0; i < seconds * 10 && balance.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return balance.getText().toString();
    }

    @Test
    public void mainScreenShowsBalanceOfRegisteredDefaultAccount() throws Exception {
        registeredDefault("wonderland");
        MainActivity activity = startMainScreen();

        assertEquals("12.50 EUR (250)", awaitBalance(activity, 10));
    }

    @Test
    public void balanceShowsOnceRefusedPasswordIsCorrected() throws Exception {
        final AccountConfig config = registeredDefault("wrong");
        MainActivity activity = startMainScreen();
        // Three seconds with the refused password must pass with the view still empty.
        assertEquals("", awaitBalance(activity, 3));

        config.setPassword("wonderland");
        // The codec list is loaded from the stored rows for this account before the update is
        // sent.
        config.setCodecList(AccountDatabase.getInstance().getAllCodecsForAccount(config.getAccountId()));
        // The update runs on its own thread while this thread, the main looper's under
        // Robolectric, waits at most ten seconds. join returns quietly on timeout, and the READY
        // wait below covers the rest.
        Thread updater = new Thread() {
            @Override
            public void run() {
                AccountUpdater.updateAccount(config);
            }
        };
        updater.start();
        updater.join(10000);
        for (int i = 0; i < 100 && !isReady(config.getAccountId(), "wonderland"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertEquals("12.50 EUR (250)", awaitBalance(activity, 10));
    }
}
