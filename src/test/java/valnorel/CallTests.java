package valnorel;

import android.content.Intent;
import android.os.Looper;

import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the call tests share: the engine service with a registered account, its stop, and letting
 * the engine thread and the main looper run.
 */
public final class CallTests {

    private CallTests() {
    }

    /** Starts the engine service and registers a new account the way the login wizard saves it. */
    public static RegisteredUser startEngineWithAccount(String username) throws Exception {
        return startEngineWithAccount(new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, username).createAccount(RuntimeEnvironment.getApplication()));
    }

    /** Starts the engine service and registers the new account the way the login wizard saves it. */
    public static RegisteredUser startEngineWithAccount(AccountConfig account) throws Exception {
        stopEngine();
        Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        waitUntil(() -> PollEventsService.getInstance().isReady());
        saveAccount(account);
        final int accountId = account.getAccountId();
        waitUntil(() -> {
            RegisteredUser user = AccountRegistry.getInstance().findInfoByAccountId(accountId);
            return user != null && user.getStatus() == RegistrationState.READY;
        });
        return AccountRegistry.getInstance().findInfoByAccountId(accountId);
    }

    /**
     * Saves the account as the login wizard does, without waiting for the outcome, in place of the
     * accounts saved before: the tests work with the one account they save.
     */
    public static void saveAccount(AccountConfig account) {
        saveAccount(account, null);
    }

    /** Saves the account with its own codecs, as provisioning and the QR code save theirs. */
    public static void saveAccount(AccountConfig account, List<Codec> codecs) {
        ValnorelApp.getInstance().wrapper.disconnectAll(false);
        AccountDatabase.getInstance().deleteAllAccounts();
        new AccountRecorder(account, RuntimeEnvironment.getApplication(), new AccountRecorder.RecorderCallback() {
            @Override
            public void onAccountCreated(AccountConfig created) {
            }

            @Override
            public void onFailure() {
            }
        }, codecs).save();
    }

    /**
     * Signs the accounts out, deletes them and stops the engine service as the app's restart does,
     * so the next test starts afresh without them; an in-call screen an earlier test left behind
     * is let go as its onDestroy would.
     */
    static void stopEngine() throws Exception {
        InCallActivity left = InCallPresenter.getInstance().getActivity2();
        if (left != null) {
            InCallPresenter.getInstance().unsetActivity(left);
        }
        removeAccountsAndStopService();
    }

    /** Signs every account out and deletes it, then stops the engine service as the app's restart does. */
    public static void removeAccountsAndStopService() throws Exception {
        ValnorelApp.getInstance().wrapper.disconnectAll(false);
        AccountDatabase.getInstance().deleteAllAccounts();
        AccountCache.getInstance().refresh();
        PollEventsService service = PollEventsService.getInstance();
        if (service != null) {
            service.onStartCommand(new Intent().putExtra("internal_force_stop", true), 0, 99);
            service.onDestroy();
            // The stop runs on its own worker thread; the test ends only once it is through.
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                if (worker.getName().equals("PollEventsService$DestroyWorker")) {
                    worker.join(10000);
                }
            }
        }
    }

    /** The far end hangs up every call left, and the app lets them go. */
    static void hangUpAllCalls() throws Exception {
        for (Call left : CallManager.getInstance().getAllCalls()) {
            try {
                VoipContext.getInstance().simulateRemoteHangup(Integer.parseInt(left.getId()));
            } catch (IllegalArgumentException alreadyEnded) {
                // The engine has cleared it; the app removes it shortly.
            }
        }
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }

    /** Lets the main looper run, with the clock, until the engine's trace holds the line. */
    public static boolean awaitEngineTrace(String line) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMediaApi")) {
                if (item.msg.equals(line)) {
                    return true;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the engine thread and the main looper run, with the clock, until done holds. */
    static void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idle(long millis) throws Exception {
        for (long left = millis; left > 0; left -= 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
