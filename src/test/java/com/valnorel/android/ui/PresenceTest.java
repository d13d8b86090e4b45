package com.valnorel.android.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.calllog.CallLogActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.widget.PresenceIconView;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.StubServer;
import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.BillingHelper;
import valnorel.CallLogFragment;
import valnorel.CallLogTable;
import valnorel.CallTests;
import valnorel.ContactState;
import valnorel.LicenseFactory;
import valnorel.PresenceIconCache;
import valnorel.PresenceWatcherManager;
import valnorel.Protocol;
import valnorel.Purchase;
import valnorel.RegisteredUser;
import valnorel.TransportType;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Presence, a feature of the gold purchase (verified by the billing server, the stub server): the
 * own presence chosen from the accounts screen is kept, shown there and published to the engine;
 * a watched number's presence shows on its call log row.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        StubServer.start(uploads.getRoot());
    }

    @After
    public void stopServer() throws Exception {
        CallTests.removeAccountsAndStopService();
        StubServer.stop();
        // The next test's app makes presence afresh, as a new process does.
        ReflectionHelpers.setStaticField(PresenceWatcherManager.class, "instance", null);
    }

    /** The user buys gold in the store; the app's licence check verifies it with the server. */
    private static void buyGold() throws Exception {
        BillingHelper.addPurchaseForTest(RuntimeEnvironment.getApplication(), new Purchase("inapp",
                "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.voxsun.www\",\"productId\":\"valnorel_gold\","
                        + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token\"}",
                "signature"));
        checkLicence();
    }

    /**
     * The app's licence check runs and gold is verified. A check locks the products (once the
     * store's inventory is read, which idling runs) until the server answers, so this one also
     * waits out a check the engine service started before it.
     */
    private static void checkLicence() throws Exception {
        LicenseFactory.createLicenseChecker().start2();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !ValnorelApp.getInstance().isValnorelGoldPurchased(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(ValnorelApp.getInstance().isValnorelGoldPurchased());
    }

    /** The user taps the presence button on the accounts screen and picks "Away" in the chooser. */
    private static SetUserPresenceActivity chooseAway(AccountsActivity accounts) {
        View button = accounts.findViewById(R.id.set_presence);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent started = shadowOf(accounts).getNextStartedActivity();
        assertEquals(SetUserPresenceActivity.class.getName(), started.getComponent().getClassName());

        SetUserPresenceActivity chooser = Robolectric.buildActivity(SetUserPresenceActivity.class, started).setup().get();
        ListView statuses = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        int away = -1;
        for (int i = 0; i < statuses.getAdapter().getCount(); i++) {
            View row = statuses.getAdapter().getView(i, null, statuses);
            if (chooser.getString(R.string.presence_status_away).equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                away = i;
            }
        }
        assertTrue(away >= 0);
        statuses.performItemClick(statuses.getAdapter().getView(away, null, statuses), away, away);
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    @Test
    public void ownPresenceChosenOnAccountsScreenIsKeptShownAndPublished() throws Exception {
        buyGold();
        RegisteredUser user = CallTests.startEngineWithAccount("pat");
        checkLicence();

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        SetUserPresenceActivity chooser = chooseAway(accounts);

        assertTrue(chooser.isFinishing());
        assertEquals("Away", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("ownCustomPresence", null));
        assertEquals(3, PresenceWatcherManager.getInstance().getOwnPresence().status);
        ImageView icon = accounts.findViewById(R.id.set_presence_icon);
        assertEquals(PresenceIconCache.getInstance().getSelectorForStatus(3),
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The presence refresh publishes it for the account.
        assertTrue(CallTests.awaitEngineTrace("user " + user.getUserId() + " presence: CONTACT_STATE_ONLINE,Away"));
    }

    @Test
    public void statusChosenAfterGoldIsBoughtWhileRunningReachesTheEngine() throws Exception {
        RegisteredUser user = CallTests.startEngineWithAccount("pat");
        buyGold();

        chooseAway(Robolectric.buildActivity(AccountsActivity.class).setup().get());

        assertTrue(CallTests.awaitEngineTrace("user " + user.getUserId() + " presence: CONTACT_STATE_ONLINE,Away"));
    }

    @Test
    public void watchedNumbersPresenceShowsOnItsCallLogIcon() throws Exception {
        AccountConfig account = new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "quin").createAccount(RuntimeEnvironment.getApplication());
        account.setEnablePresence(true);
        // The engine runs before gold is bought: the row's icon comes from the call log's own
        // watch of the number, not from what presence loads when it starts.
        CallTests.startEngineWithAccount(account);
        buyGold();
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550101");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 60_000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLogTable.CONTENT_URI, call);

        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = log.findViewById(R.id.call_log_pager_id);
        CallLogFragment all = (CallLogFragment) pager.getAdapter().instantiateItem(pager, 0);
        for (int i = 0; i < 100 && all.getListView().getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        PresenceIconView icon = all.getListView().getChildAt(0).findViewById(R.id.presence_icon_id);
        assertEquals(View.VISIBLE, icon.getVisibility());

        VoipContext.getInstance().simulateContactPresence("5550101", ContactState.CONTACT_STATE_ONLINE, "Away");
        for (int i = 0; i < 100 && icon.getDrawable() != PresenceIconCache.getInstance().getDrawableForStatus(3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertSame(PresenceIconCache.getInstance().getDrawableForStatus(3), icon.getDrawable());
    }
}
