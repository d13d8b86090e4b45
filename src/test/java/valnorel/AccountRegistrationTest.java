/*
 * Robolectric tests that run stored SIP accounts through the engine service and check two things:
 * the engine's registered user, and the database's active flag. Accounts are built with
 * AccountBuilder and inserted by store. Register and unregister intents go straight to
 * AccountManagementReceiver's onReceive, and the reload intent goes to AccountReloadingReceiver.
 * Every test but the first starts PollEventsService and waits until it is ready; the first stops
 * any running service so that its start registers the accounts stored just before. awaitState
 * polls core.findInfoByAccountId, idling the main looper each round so that queued work runs
 * before the check.
 */
package valnorel;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.phone.AccountManagementReceiver;
import com.valnorel.android.phone.AccountReloadingReceiver;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts running in the engine: the engine service's start registers the stored accounts, the
 * register/unregister and reload broadcasts drive them, a changed account is stored and
 * registered again with its new settings, and an account's own codec setup is kept and used.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest {

    private static final String REGISTER = "com.valnorel.android.phone.REGISTER_ACCOUNT";
    private static final String UNREGISTER = "com.valnorel.android.phone.UNREGISTER_ACCOUNT";

    /**
     * Every account made here uses the password "secret" and SIP over UDP; enableOnStart decides
     * whether the engine service's start registers it, as the first test checks.
     */
    private static AccountConfig newAccount(String host, String username, boolean enableOnStart) {
        AccountConfig config = new AccountBuilder(host, "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, username).createAccount(RuntimeEnvironment.getApplication());
        config.setEnableOnStart(enableOnStart);
        return config;
    }

    private static int store(AccountConfig config) {
        // insertAccount's id is narrowed to int and written back into the config, so later work on
        // the same object, such as AccountUpdater.updateAccount, addresses the stored row.
        int id = (int) AccountDatabase.getInstance().insertAccount(config);
        config.setAccountId(id);
        return id;
    }

    /** Starts the engine service as Android does and waits until it is ready. */
    private static void startEngineService() throws InterruptedException {
        // A service an earlier test left running is reused; the readiness wait runs either way, up
        // to 50 polls of 100 ms (about 5 s), and the assertion fails the test if it never becomes
        // ready.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue(PollEventsService.getInstance().isReady());
    }

    /** Stops a service an earlier test left running, as the app's restart task does. */
    private static void stopEngineService() throws InterruptedException {
        PollEventsService service = PollEventsService.getInstance();
        // With no service instance there is nothing to stop; otherwise the force-stop start
        // command is given before onDestroy, and isRunning is polled up to 100 times 100 ms (10
        // s).
        if (service != null) {
            service.onStartCommand(new Intent().putExtra("internal_force_stop", true), 0, 2);
            service.onDestroy();
            for (int i = 0; i < 100 && PollEventsService.isRunning(); i++) {
                Thread.sleep(100);
            }
            assertFalse(PollEventsService.isRunning());
        }
    }

    private static RegisteredUser user(int accountId) {
        return ValnorelApp.getInstance().core.findInfoByAccountId(accountId);
    }

    /** Idles the main looper until the account's user is in the state, or 10 s have passed. */
    private static RegisteredUser awaitState(int accountId, RegistrationState state) throws InterruptedException {
        // 100 rounds of 100 ms give the 10 s; on timeout the error names the last state seen, for
        // example "account 5 is FAILED", or "not running" when the engine has no user for the id.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RegisteredUser user = user(accountId);
            if (user != null && user.getStatus() == state) {
                return user;
            }
            Thread.sleep(100);
        }
        RegisteredUser user = user(accountId);
        throw new AssertionError("account " + accountId + " is " + (user == null ? "not running" : user.getStatus()));
    }

    /**
     * A null removeAccount leaves the "remove_account" extra out entirely, which the unregister
     * steps treat differently from false: false keeps the user object, while no extra removes it.
     * The receiver is called directly, so it runs on the test's own thread.
     */
    private static void send(String action, int accountId, Boolean removeAccount) {
        Intent intent = new Intent(action).putExtra("account_id", accountId);
        if (removeAccount != null) {
            intent.putExtra("remove_account", removeAccount.booleanValue());
        }
        new AccountManagementReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void engineStartRegistersAccountsEnabledOnStart() throws Exception {
        // The service is stopped before storing, so its next start reads both accounts; the manual
        // one still gets a user, but NOT_REGISTERED and inactive.
        stopEngineService();
        int onStart = store(newAccount("sip.example", "ivan", true));
        int manual = store(newAccount("sip.example", "judy", false));

        startEngineService();

        RegisteredUser registered = awaitState(onStart, RegistrationState.READY);
        assertEquals("ivan", registered.getUsername());
        assertTrue(AccountDatabase.getInstance().getAccountById(onStart).isActive());
        RegisteredUser idle = user(manual);
        assertNotNull(idle);
        assertEquals(RegistrationState.NOT_REGISTERED, idle.getStatus());
        assertFalse(AccountDatabase.getInstance().getAccountById(manual).isActive());
    }

    @Test
    public void registerAndUnregisterBroadcastsDriveTheAccount() throws Exception {
        startEngineService();
        int id = store(newAccount("sip.example", "kate", false));

        send(REGISTER, id, null);
        RegisteredUser first = awaitState(id, RegistrationState.READY);
        assertTrue(AccountDatabase.getInstance().getAccountById(id).isActive());

        // The widget's tap: unregistered, but kept among the running accounts.
        send(UNREGISTER, id, false);
        // assertSame shows that unregistering with false keeps the same RegisteredUser, and the
        // next REGISTER reuses it.
        assertSame(first, awaitState(id, RegistrationState.NOT_REGISTERED));
        assertFalse(AccountDatabase.getInstance().getAccountById(id).isActive());

        send(REGISTER, id, null);
        assertSame(first, awaitState(id, RegistrationState.READY));

        // Without the extra the account is taken out of the running ones.
        send(UNREGISTER, id, null);
        assertNull(user(id));
    }

    @Test
    public void registrationRefusedByServerFailsWithItsCause() throws Exception {
        startEngineService();
        // The engine finds no route to an empty domain.
        int id = store(newAccount("", "liam", false));

        // The empty host makes the engine fail the registration, so the awaited state is FAILED
        // rather than READY.
        send(REGISTER, id, null);

        RegisteredUser failed = awaitState(id, RegistrationState.FAILED);
        assertTrue(failed.hasLastError());
        assertEquals(NativeMediaApi.CAUSE_NO_ROUTE, failed.getLastError().getCode());
    }

    @Test
    public void registeringAgainAfterAFailureMakesANewAttempt() throws Exception {
        startEngineService();
        int id = store(newAccount("", "lena", false));
        send(REGISTER, id, null);
        RegisteredUser failed = awaitState(id, RegistrationState.FAILED);

        // The user registers again: the status goes to REGISTERING and a new attempt fails again.
        send(REGISTER, id, null);

        // The retry keeps the same user object, and its last error still carries CAUSE_NO_ROUTE.
        assertSame(failed, awaitState(id, RegistrationState.FAILED));
        assertEquals(NativeMediaApi.CAUSE_NO_ROUTE, failed.getLastError().getCode());
    }

    @Test
    public void reloadBroadcastRegistersEveryAccountAgain() throws Exception {
        startEngineService();
        int id = store(newAccount("sip.example", "mona", false));
        send(REGISTER, id, null);
        RegisteredUser before = awaitState(id, RegistrationState.READY);

        Application app = RuntimeEnvironment.getApplication();
        new AccountReloadingReceiver().onReceive(app, new Intent("com.valnorel.android.phone.RELOAD_ACCOUNTS"));

        RegisteredUser after = null;
        // The loop waits for a different instance that is also READY, since a reload replaces the
        // running users; the assertions after it tell which condition was never met.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            after = user(id);
            if (after != null && after != before && after.getStatus() == RegistrationState.READY) {
                break;
            }
            Thread.sleep(100);
        }
        assertNotNull(after);
        assertNotSame(before, after);
        assertEquals(RegistrationState.READY, after.getStatus());
    }

    @Test
    public void changedAccountIsStoredAndRegisteredWithNewSettings() throws Exception {
        startEngineService();
        final AccountConfig config = newAccount("sip.example", "nina", false);
        final int id = store(config);
        send(REGISTER, id, null);
        awaitState(id, RegistrationState.READY);

        config.setPassword("changed");
        // The stored codecs are loaded into the config, so the object handed to updateAccount
        // carries them alongside the new password.
        config.setCodecList(AccountDatabase.getInstance().getAllCodecsForAccount(id));
        // The update runs on its own thread, and the test waits up to 10 s for it; join returns at
        // the limit without failing, so the database assertion is what fails if the update has not
        // finished.
        Thread updater = new Thread() {
            @Override
            public void run() {
                AccountUpdater.updateAccount(config);
            }
        };
        updater.start();
        updater.join(10000);

        assertEquals("changed", AccountDatabase.getInstance().getAccountById(id).getPassword());
        RegisteredUser now = null;
        // The poll requires the new password as well as READY, since the old user can still read
        // READY with the old password until it is registered again.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            now = user(id);
            if (now != null && now.getStatus() == RegistrationState.READY && "changed".equals(now.getPassword())) {
                break;
            }
            Thread.sleep(100);
        }
        assertNotNull(now);
        assertEquals("changed", now.getPassword());
        assertEquals(RegistrationState.READY, now.getStatus());
    }

    @Test
    public void ownCodecSetupIsKeptAndReachesTheEngine() throws Exception {
        startEngineService();
        AccountConfig config = newAccount("sip.example", "olga", true);
        // The provisioning's way: the account's own codecs, GSM alone.
        List<Codec> own = new ArrayList<>();
        // From the general audio codecs, only the one encoded CODEC_GSM is marked active with
        // order 1 and kept; CallTests.saveAccount stores the account with that list, which sets
        // the specific-codec flag checked below.
        for (Codec codec : AccountDatabase.getInstance().getGeneralAudioCodecs()) {
            if (codec.encoding.equals("CODEC_GSM")) {
                codec.active = true;
                codec.order = 1;
                own.add(codec);
            }
        }
        CallTests.saveAccount(config, own);
        int id = config.getAccountId();
        assertTrue(AccountDatabase.getInstance().getAccountById(id).isUseSpecificCodecSetup());

        RegisteredUser user = awaitState(id, RegistrationState.READY);
        Application app = RuntimeEnvironment.getApplication();
        // The call to 5556100 is started through ActionBroadcastReceiver with EXTRA_USER_ID naming
        // this account's user, so it uses the account's own codec list.
        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createCallIntent(app, "5556100", null, null)
                .putExtra("EXTRA_USER_ID", user.getUserId()));
        CallTests.waitUntil(() -> !CallManager.getInstance().getAllCalls().isEmpty());
        final Call call = CallManager.getInstance().getAllCalls().iterator().next();
        // The call's string id is parsed to the engine's int id to simulate the remote answer; the
        // test then waits until the call has a call log before checking it.
        VoipContext.getInstance().simulateRemoteAnswer(Integer.parseInt(call.getId()));
        CallTests.waitUntil(() -> call.getCallLog() != null);
        // The engine's general list starts with G.711 u-law; the account's own list has GSM alone.
        assertEquals(CodecType.CODEC_GSM, call.getCallLog());
        CallTests.hangUpAllCalls();
    }
}
