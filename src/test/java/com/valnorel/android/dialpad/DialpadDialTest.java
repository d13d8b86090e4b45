/*
 * Drives the main screen's dialpad under Robolectric against a registered account and checks the
 * calls the call manager ends up holding. Each test builds an account config, and register starts
 * the poll-events service if needed, saves the account and waits for it to reach READY.
 * startWithDialpad then opens the main activity, waits out the splash and opens the dialpad with
 * the floating button. Calls are awaited by polling; after each test the stub server is stopped
 * and every remaining call is hung up remotely. Shared singletons (engine, account cache,
 * database) carry state across these steps, so the tests keep the order register, then
 * startWithDialpad, then the click.
 */
package com.valnorel.android.dialpad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.AccountSelectionActivity;
import com.valnorel.android.ui.MainActivity;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stubserver.StubServer;
import valnorel.CallTests;
import valnorel.Account;
import valnorel.AccountBuilder;
import valnorel.AccountCache;
import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.Call;
import valnorel.CallLogTable;
import valnorel.CallManager;
import valnorel.NumberRewritingEntry;
import valnorel.Protocol;
import valnorel.RegistrationState;
import valnorel.TransportType;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls placed from the main screen's dialpad with a registered account: a typed number (as the
 * account's dial rules rewrite it), the last number recalled by an empty dial, voicemail on a long
 * press of 1, the rate of the typed destination, and the account header that follows the
 * registration.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadDialTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    /**
     * The Robolectric application of the current test; permissions and the call log are set
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lets the main looper run everything due within one simulated second, so delayed posts also
     * fire; callers pair it with a real sleep for work done on other threads.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** An account of the provisioning server's user (the stub server), not yet saved. */
    private AccountConfig newAccount() {
        // Voicemail extensions are cleared here; tests that need a voicemail number set one on the
        // returned config before registering it.
        AccountConfig config = new AccountBuilder("sip.example", "wonderland", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app);
        config.setVoicemailExtensions("");
        return config;
    }

    /** Starts the engine service if need be and saves the account (replacing any) as the login does. */
    private AccountConfig register(AccountConfig config) throws Exception {
        // The microphone permission is granted on every register; the permission test denies it
        // afterwards to see the dial held back.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The service is started only when it is not already running, so a second register within
        // one test reuses the running service.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        // Up to 50 polls of 100 ms for the service to report ready; nothing fails here if it does
        // not.
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        CallTests.saveAccount(config);
        // Waits at most 50 rounds, each one simulated second plus 100 ms, until the active account
        // is READY and the cache holds exactly one account; the assertion below fails the test if
        // registration did not complete.
        for (int i = 0; i < 50 && !(isReady() && AccountCache.getInstance().size() == 1); i++) {
            settle();
            Thread.sleep(100);
        }
        assertTrue(isReady());
        return config;
    }

    /**
     * True only when there is an active account and its registered user's status is READY; a null
     * active account gives false.
     */
    private static boolean isReady() {
        Account account = ValnorelApp.getInstance().core.getActiveAccount();
        return account != null && account.getRegisteredUser().getStatus() == RegistrationState.READY;
    }

    private static MainActivity startWithDialpad() throws Exception {
        // Aligns the simulated clock with the wall clock before the activity is built.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 30 times while the splash view is shown, running the looper and sleeping 100
        // ms between checks.
        for (int i = 0; i < 30 && activity.findViewById(R.id.splash_id).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The floating action button opens the dialpad, where the tests then find the digits field
        // and the dial button.
        activity.findViewById(R.id.floating_action_button).performClick();
        settle();
        return activity;
    }

    /**
     * Returns the first call the call manager holds, checking after each settle for up to 50
     * rounds, or null if none appeared; with several calls only one is returned.
     */
    private static Call waitForCall() throws Exception {
        for (int i = 0; i < 50; i++) {
            settle();
            for (Call call : CallManager.getInstance().getAllCalls()) {
                return call;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @After
    public void hangUpAll() throws Exception {
        // Runs after each test and is also called mid-test by the voicemail test to clear its
        // first call.
        StubServer.stop();
        for (Call call : CallManager.getInstance().getAllCalls()) {
            // Call ids are held as strings and parsed as ints for the simulated remote hangup.
            VoipContext.getInstance().simulateRemoteHangup(Integer.parseInt(call.getId()));
        }
        // Waits up to 50 rounds for the hangups to empty the call manager.
        for (int i = 0; i < 50 && !CallManager.getInstance().getAllCalls().isEmpty(); i++) {
            settle();
            Thread.sleep(100);
        }
    }

    @Test
    public void dialButtonPlacesTheTypedNumber() throws Exception {
        register(newAccount());
        MainActivity activity = startWithDialpad();
        EditText digits = activity.findViewById(R.id.digits);
        digits.setText("5551234");
        activity.findViewById(R.id.action_bar_dial_icon).performClick();

        Call call = waitForCall();
        assertNotNull(call);
        assertEquals("5551234", call.getNumber());
        // After the dial click the digits field is expected to be cleared and the dialpad hidden.
        assertEquals("", digits.getText().toString());
        assertFalse(activity.isDialpadShown());
    }

    @Test
    public void dialledNumberFollowsTheAccountsDialRules() throws Exception {
        AccountConfig config = newAccount();
        NumberRewritingEntry rules = config.getNumberRewritingEntry();
        // The dial rules are set on the config before register, so they are saved with the
        // account.
        rules.setHidden(true);
        rules.setUserName("/");
        rules.setVerified(true);
        rules.setNumberRewritingCountry("DE");
        rules.setNumberRewritingPrefix("00");
        register(config);
        MainActivity activity = startWithDialpad();
        ((EditText) activity.findViewById(R.id.digits)).setText("030/1234567");
        activity.findViewById(R.id.action_bar_dial_icon).performClick();

        Call call = waitForCall();
        assertNotNull(call);
        // The typed 030/1234567 is expected as 0049301234567: the slash is gone, and the leading 0
        // gives way to the 00 prefix and 49 for DE.
        assertEquals("0049301234567", call.getNumber());
    }

    @Test
    public void emptyDialRecallsTheLastNumberCalled() throws Exception {
        register(newAccount());
        // A finished outgoing call row is written to the app's call log table before the screen
        // opens, so the empty dial has a last number to recall.
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, "5550000");
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        row.put(CallLog.Calls.DURATION, 10);
        app.getContentResolver().insert(CallLogTable.CONTENT_URI, row);
        MainActivity activity = startWithDialpad();
        // The real sleep and the settle give the screen time to read the call log before the
        // click.
        Thread.sleep(300);
        settle();

        // Dialling with empty digits is expected to fill the digits with 5550000 and to place no
        // call.
        activity.findViewById(R.id.action_bar_dial_icon).performClick();
        settle();
        assertEquals("5550000", ((EditText) activity.findViewById(R.id.digits)).getText().toString());
        assertTrue(CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void longPressOnOneDialsVoicemailOrAsksForItsNumber() throws Exception {
        // The first half dials a set voicemail extension directly; the second half uses an account
        // with none and expects a dialog instead.
        AccountConfig withVoicemail = newAccount();
        withVoicemail.setVoicemailExtensions("*97");
        register(withVoicemail);
        MainActivity activity = startWithDialpad();
        activity.findViewById(R.id.one).performLongClick();
        Call call = waitForCall();
        assertNotNull(call);
        assertEquals("*97", call.getNumber());
        // hangUpAll is called directly to clear the first call; it also stops the stub server, and
        // it runs again after the test.
        hangUpAll();

        // register replaces the saved account, and a fresh activity is started for the new
        // account.
        register(newAccount());
        activity = startWithDialpad();
        activity.findViewById(R.id.one).performLongClick();
        settle();
        // With no voicemail extension, the long press opens the voicemail dialog fragment and
        // places no call.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("VoicemailDialogFragment"));
        assertTrue(CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void typedDestinationShowsItsRate() throws Exception {
        // The stub server serves the temporary folder and is expected to answer the rate request.
        StubServer.start(uploads.getRoot());
        AccountConfig config = newAccount();
        // The ${...} placeholders are filled by the app before the request; the test checks only
        // the resulting text.
        config.setRateUrl("https://provisioning.example/rate.php?u=${USERNAME}&p=${PASSWORD}&d=${DESTINATION}&c=${CURRENCY}");
        register(config);
        MainActivity activity = startWithDialpad();
        EditText digits = activity.findViewById(R.id.digits);
        // Only typing happens here, with no dial, so the rate is expected to show for typed digits
        // alone.
        digits.setText("4915112345");
        // The rate replaces its stub, above the digits.
        View rate = null;
        for (int i = 0; i < 50 && !(rate instanceof TextView && rate.isShown()); i++) {
            settle();
            Thread.sleep(100);
            // Reads the first child of the digits' parent on each round, since a stub view sits
            // there until the rate arrives.
            rate = ((ViewGroup) digits.getParent()).getChildAt(0);
        }
        // The expected text is the amount and currency followed directly by the per-minute string,
        // with no space added.
        assertEquals("0.150 EUR" + activity.getString(R.string.rates_per_minute), ((TextView) rate).getText().toString());
    }

    @Test
    public void accountHeaderFollowsTheRegistration() throws Exception {
        // Starts from no accounts: disconnects, deletes every account row, refreshes the cache and
        // waits up to 50 polls for it to empty.
        ValnorelApp.getInstance().wrapper.disconnectAll(false);
        AccountDatabase.getInstance().deleteAllAccounts();
        AccountCache.getInstance().refresh();
        for (int i = 0; i < 50 && AccountCache.getInstance().size() != 0; i++) {
            Thread.sleep(100);
        }
        MainActivity activity = startWithDialpad();
        TextView name = activity.findViewById(R.id.account_name_id);
        TextView status = activity.findViewById(R.id.account_status_id);
        // Before any account exists, the header shows the no-account text.
        assertEquals(activity.getString(R.string.no_account_created), name.getText().toString());

        AccountConfig account = register(newAccount());
        settle();
        // After registering and one settle, the header shows the account's name and the online
        // status.
        assertEquals(account.getName(), name.getText().toString());
        assertEquals(activity.getString(R.string.account_status_online), status.getText().toString());
    }

    @Test
    public void voicemailOfThePickedAccountIsCalledThroughThatAccount() throws Exception {
        AccountConfig first = newAccount();
        first.setVoicemailExtensions("*97");
        register(first);
        // The second account is inserted and connected directly rather than through register,
        // which would wait for a cache size of exactly one.
        AccountConfig second = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "bob").createAccount(app);
        second.setVoicemailExtensions("*98");
        // insertAccount returns a long id; it is cast to int and stored on the config so it can be
        // passed back as the picked account.
        second.setAccountId((int) AccountDatabase.getInstance().insertAccount(second));
        ValnorelApp.getInstance().wrapper.connectAccount(second);
        for (int i = 0; i < 50 && AccountCache.getInstance().size() < 2; i++) {
            settle();
            Thread.sleep(100);
        }
        MainActivity activity = startWithDialpad();
        activity.findViewById(R.id.one).performLongClick();
        // With two accounts, the long press opens the account picker for a result instead of
        // dialling.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountSelectionActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Delivers the result as if the second account were picked, whose extension *98 is then
        // dialled through that account.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_account", second.getAccountId()));

        Call call = waitForCall();
        assertNotNull(call);
        assertEquals("*98", call.getNumber());
        assertEquals(second.getAccountId(), call.getContactInfo().getAccountId());
    }

    @Test
    public void withoutMicrophonePermissionTheDialWaitsForIt() throws Exception {
        register(newAccount());
        // Denied after register, which had granted it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = startWithDialpad();
        ((EditText) activity.findViewById(R.id.digits)).setText("5551357");
        activity.findViewById(R.id.action_bar_dial_icon).performClick();
        settle();
        // Instead of placing a call, the dial starts a permission request for the microphone.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        assertTrue(CallManager.getInstance().getAllCalls().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DialpadFragment dialpad = (DialpadFragment) activity.getFragmentManager().findFragmentByTag("dialpad");
        // Simulates the grant by calling the fragment's result callback directly with request code
        // 10; the held number is then dialled.
        dialpad.onRequestPermissionsResult(10, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Call call = waitForCall();
        assertNotNull(call);
        assertEquals("5551357", call.getNumber());
    }
}
