/*
 * Exercises the paths by which another app's call reaches this one. addRegisteredAccount starts
 * the engine service if it is not running, saves one account and waits for it to become READY.
 * waitForCall polls the call manager for a call, and phoneDials sends the system's ordered
 * outgoing-call broadcast and reads back the result data the receivers leave. settle advances the
 * main looper's clock by half a second so posted and delayed work runs. After each test, hangUpAll
 * has the engine simulate a remote hangup of every call and waits until none remain, so calls do
 * not carry over between tests.
 */
package com.valnorel.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import valnorel.CallTests;
import valnorel.Account;
import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AppUtils;
import valnorel.Call;
import valnorel.CallManager;
import valnorel.Protocol;
import valnorel.RegistrationState;
import valnorel.TransportType;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls handed over from other apps: a tel: link or call intent through ExternalCallHandler, and
 * the phone's own dialer through NewOutgoingCallReceiver and DialerIntegrationActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHandOverTest {

    /**
     * This is Robolectric's application; its shadow records the activities and broadcasts started
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void settle() {
        // idleFor moves the looper's clock forward 500 ms and runs everything due by then,
        // including delayed runnables, which a plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Starts the engine service if need be and saves one account (replacing any) as the login does. */
    private AccountConfig addRegisteredAccount() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The service state is process-wide, so a running service is not created again.
        if (!PollEventsService.isRunning()) {
            Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        }
        // The loop waits up to 50 rounds of 100 ms, about five seconds.
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        AccountConfig config = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app);
        CallTests.saveAccount(config);
        // Each of up to 50 rounds advances the looper 500 ms and sleeps 100 ms. The assertion
        // after the loop makes a failed registration fail here rather than in the call checks.
        for (int i = 0; i < 50 && !isReady(); i++) {
            settle();
            Thread.sleep(100);
        }
        assertTrue(isReady());
        return config;
    }

    private static boolean isReady() {
        Account account = ValnorelApp.getInstance().core.getActiveAccount();
        // Only the active account is checked, and it is null until an account has been set.
        return account != null && account.getRegisteredUser().getStatus() == RegistrationState.READY;
    }

    private static Call waitForCall() throws Exception {
        // The loop runs up to 50 rounds, returning a call as soon as one exists, or null after the
        // last round, which the tests assert against.
        for (int i = 0; i < 50; i++) {
            settle();
            // The inner loop returns on its first element; it only serves to take one call from
            // the collection.
            for (Call call : CallManager.getInstance().getAllCalls()) {
                return call;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The phone's dialer announces an outgoing call; returns the number the phone goes on to dial. */
    private String phoneDials(String number) {
        // The value is held in an array so the anonymous receiver can write it. "unset" remains if
        // the final receiver never runs, which keeps that case apart from a null result.
        final String[] passedOn = {"unset"};
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The final receiver runs after every ordered receiver, starting from code RESULT_OK and
        // data equal to the number. The tests read a null result as the app taking the call, and
        // the number as the phone dialling it.
        app.sendOrderedBroadcast(outgoing, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Ordered delivery goes through the main looper, so the result is only set after settling.
        settle();
        return passedOn[0];
    }

    @After
    public void hangUpAll() throws Exception {
        for (Call call : CallManager.getInstance().getAllCalls()) {
            // A call id is the engine's integer id held as a string; parseInt throws on anything
            // else.
            VoipContext.getInstance().simulateRemoteHangup(Integer.parseInt(call.getId()));
        }
        // The hangup completes asynchronously, so the loop waits up to 50 rounds for the call list
        // to empty.
        for (int i = 0; i < 50 && !CallManager.getInstance().getAllCalls().isEmpty(); i++) {
            settle();
            Thread.sleep(100);
        }
    }

    @Test
    public void telLinkFromAnotherAppIsDialled() throws Exception {
        addRegisteredAccount();
        // The resolve check requires the manifest to route this action with a tel: URI to
        // ExternalCallHandler.
        Intent link = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:5556666"));
        assertEquals(ExternalCallHandler.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity handler = Robolectric.buildActivity(ExternalCallHandler.class, link).setup().get();

        Call call = waitForCall();
        assertNotNull(call);
        assertEquals("5556666", call.getNumber());
        // The handler finishes itself once it has passed the number on.
        assertTrue(handler.isFinishing());
    }

    @Test
    public void linkWhileTheAppIsNotRunningOnlyClosesTheScreen() throws Exception {
        // The running flag is global, so it is saved here and restored in finally for later tests.
        boolean running = AppUtils.isValnorelRunning();
        AppUtils.setValnorelRunning(false);
        try {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5557777"));
            Activity handler = Robolectric.buildActivity(ExternalCallHandler.class, link).setup().get();
            settle();
            assertTrue(handler.isFinishing());
            // With the flag off no call is placed, and the handler only finishes.
            assertTrue(CallManager.getInstance().getAllCalls().isEmpty());
        } finally {
            AppUtils.setValnorelRunning(running);
        }
    }

    @Test
    public void linkWithNoWayToDialInTheAppGoesWholeToThePhoneDialer() throws Exception {
        boolean running = AppUtils.isValnorelRunning();
        AppUtils.setValnorelRunning(true);
        try {
            // No account and no network: the phone's own dialer takes the number, '#' and all.
            ValnorelApp.getInstance().callManager.stop();
            // %23 is the URI encoding of '#'. The scheme-specific part is decoded, so
            // "tel:*31%235551234" reaches the dialer as "*31#5551234".
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:*31%235551234"));
            Activity handler = Robolectric.buildActivity(ExternalCallHandler.class, link).setup().get();
            settle();
            // This is the activity the handler started in place of an in-app call.
            Intent dial = shadowOf(handler).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, dial.getAction());
            assertEquals("*31#5551234", dial.getData().getSchemeSpecificPart());
            assertTrue(handler.isFinishing());
        } finally {
            AppUtils.setValnorelRunning(running);
        }
    }

    @Test
    public void phoneDialerCallIsOfferedToTheAppAndPlacedOnTheChosenAccount() throws Exception {
        AccountConfig account = addRegisteredAccount();
        // commit writes the preference synchronously, so the setting is stored before the
        // broadcast below is handled.
        ValnorelApp.getInstance().getPrefs().edit()
                .putBoolean(app.getString(R.string.pref_key_dialer_integration), true).commit();
        // The null result means the app took over the call; it then starts its integration screen
        // through the application.
        assertNull(phoneDials("5558888"));
        Intent offered = shadowOf(app).getNextStartedActivity();
        assertEquals(DialerIntegrationActivity.class.getName(), offered.getComponent().getClassName());

        Activity integration = Robolectric.buildActivity(DialerIntegrationActivity.class, offered).setup().get();
        // The integration screen asks for an account with a result request, and the shadow records
        // it so the picker can be built from the same intent.
        ShadowActivity.IntentForResult picker = shadowOf(integration).getNextStartedActivityForResult();
        assertEquals(AccountSelectionActivity.class.getName(), picker.intent.getComponent().getClassName());
        Activity selection = Robolectric.buildActivity(AccountSelectionActivity.class, picker.intent).setup().get();
        ListView choices = selection.findViewById(R.id.account_selection_list);
        // With one saved account there are two rows: row 0 hands the call back to the phone
        // network, as the next test shows, and row 1 is the account.
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 1);
        // Activities built separately do not exchange results under Robolectric, so the picker's
        // result code and intent are delivered to the integration screen by hand.
        shadowOf(integration).receiveResult(picker.intent, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());

        Call call = waitForCall();
        assertNotNull(call);
        assertEquals("5558888", call.getNumber());
        assertTrue(integration.isFinishing());
    }

    @Test
    public void choosingThePhoneNetworkLetsThePhoneDialOnce() throws Exception {
        addRegisteredAccount();
        ValnorelApp.getInstance().getPrefs().edit()
                .putBoolean(app.getString(R.string.pref_key_dialer_integration), true).commit();
        // The integration screen is started directly with the number extra, skipping the
        // outgoing-call broadcast.
        Intent offered = new Intent(app, DialerIntegrationActivity.class).putExtra("extra_phone_number", "5551212");
        Activity integration = Robolectric.buildActivity(DialerIntegrationActivity.class, offered).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(integration).getNextStartedActivityForResult();
        Activity selection = Robolectric.buildActivity(AccountSelectionActivity.class, picker.intent).setup().get();
        ((ListView) selection.findViewById(R.id.account_selection_list)).performItemClick(null, 0, 0);
        shadowOf(integration).receiveResult(picker.intent, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());

        // Choosing the phone network makes the integration screen start ACTION_CALL for the
        // number.
        Intent dial = shadowOf(integration).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5551212", dial.getDataString());
        // That dial comes back through the outgoing-call broadcast, and this first time it is
        // passed through unchanged.
        assertEquals("5551212", phoneDials("5551212"));
        // A second broadcast for the same number is taken by the app again, so the pass-through
        // holds for one dial only.
        assertNull(phoneDials("5551212"));
        // No call was placed in the app along the way.
        assertTrue(CallManager.getInstance().getAllCalls().isEmpty());
    }
}
