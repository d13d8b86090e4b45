package com.valnorel.android.ui;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import valnorel.BillingHelper;
import valnorel.LicenseFactory;
import valnorel.PresenceIconCache;
import valnorel.PresenceWatcherManager;
import valnorel.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own presence, a feature of the gold purchase (verified by the billing server, the stub
 * server): chosen from the accounts screen, it is kept and shown there.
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
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void ownPresenceChosenOnAccountsScreenIsKeptAndShown() throws Exception {
        // The user bought gold in the store; the app's licence check verifies it with the server.
        BillingHelper.addPurchaseForTest(RuntimeEnvironment.getApplication(), new Purchase("inapp",
                "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.voxsun.www\",\"productId\":\"valnorel_gold\","
                        + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token\"}",
                "signature"));
        LicenseFactory.createLicenseChecker().start2();
        for (int i = 0; i < 100 && !ValnorelApp.getInstance().isValnorelGoldPurchased(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(ValnorelApp.getInstance().isValnorelGoldPurchased());

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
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

        assertTrue(chooser.isFinishing());
        assertEquals("Away", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("ownCustomPresence", null));
        assertEquals(3, PresenceWatcherManager.getInstance().getOwnPresence().status);
        ImageView icon = accounts.findViewById(R.id.set_presence_icon);
        assertEquals(PresenceIconCache.getInstance().getSelectorForStatus(3),
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
