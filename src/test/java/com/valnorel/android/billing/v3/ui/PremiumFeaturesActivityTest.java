/*
 * Exercises PremiumFeaturesActivity, always opened through openScreen, which gives the billing
 * connection 300 ms of looper time. Tests that need the store app call installStoreApp before
 * opening the screen. Tests that need the billing server start StubServer on a temporary folder
 * first and stop it in finally, so a failing assertion does not leave it running. Results are read
 * from the screen's views, toasts and ValnorelApp's purchase flags.
 */
package com.valnorel.android.billing.v3.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;
import valnorel.AccountDatabase;
import valnorel.BillingHelper;
import valnorel.Codec;
import valnorel.InAppProductMap;
import valnorel.PremiumFeaturesAdapter;
import valnorel.Product;
import valnorel.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium features screen for a user who has bought nothing: what it offers, how a purchase
 * ends without a sale, and the store's purchase updates, which unlock only what the billing
 * server confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesActivityTest {

    /**
     * Each test gets a fresh directory, which is handed to StubServer.start; JUnit deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    @Test
    public void screenOffersEveryProductForSale() throws Exception {
        PremiumFeaturesActivity screen = openScreen();
        ListView list = screen.findViewById(R.id.catalogListView);

        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.catalogItemName)).getText().toString());
        }
        // The expected rows are one per product, in InAppProductMap's order, followed by a final
        // contact-us row.
        List<String> expected = new ArrayList<String>();
        for (Product product : new InAppProductMap().values()) {
            expected.add(product.getLabel(screen));
        }
        expected.add(screen.getString(R.string.contact_us_label));
        assertEquals(expected, labels);
        // Stops before the last row, the contact-us row, which is not checked for a purchase
        // button.
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            Button buy = list.getChildAt(i).findViewById(R.id.catalogItemPurchaseButton);
            assertEquals(screen.getString(R.string.label_purchase), buy.getText().toString());
            assertTrue(list.getChildAt(i).isEnabled());
        }
        assertFalse(screen.findViewById(R.id.screen_wait).isShown());
    }

    @Test
    public void purchaseWithoutThePaymentServerEndsWithAnErrorAndBackWorks() throws Exception {
        // Without this package the click ends at once with "not available" (see
        // withoutTheStoreAppNothingIsBought); with it, the purchase goes on to connect.
        installStoreApp();
        PremiumFeaturesActivity screen = openScreen();
        ListView list = screen.findViewById(R.id.catalogListView);

        list.getChildAt(0).findViewById(R.id.catalogItemPurchaseButton).performClick();
        assertTrue(screen.findViewById(R.id.screen_wait).isShown());
        // Polls up to 100 rounds of idle(100) until the wait view hides.
        for (int i = 0; i < 100 && screen.findViewById(R.id.screen_wait).isShown(); i++) {
            idle(100);
        }

        // No StubServer runs in this test, so the screen ends with the connection-error toast and
        // returns to the main view.
        assertEquals(screen.getString(R.string.billing_error_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.screen_main).isShown());
        assertFalse(ValnorelApp.getInstance().isG729Purchased());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void purchaseFlowFailsAsUnpaid() throws Exception {
        installStoreApp();
        // Started before openScreen so the billing read the screen makes when it opens can reach
        // the server.
        StubServer.start(uploads.getRoot());
        try {
            PremiumFeaturesActivity screen = openScreen();
            ListView list = screen.findViewById(R.id.catalogListView);

            list.getChildAt(0).findViewById(R.id.catalogItemPurchaseButton).performClick();
            ShadowActivity.IntentForResult store = null;
            // Polls until the screen has started an activity for result, up to 100 rounds.
            for (int i = 0; i < 100 && store == null; i++) {
                idle(100);
                store = shadowOf(screen).getNextStartedActivityForResult();
            }
            // The store's purchase screen sells nothing and hands its answer back.
            BillingHelper.PurchaseActivity purchase = Robolectric.buildActivity(BillingHelper.PurchaseActivity.class,
                    store.intent).setup().get();
            // Hands the purchase activity's result code and intent back to the screen, as the
            // store would.
            shadowOf(screen).receiveResult(store.intent, shadowOf(purchase).getResultCode(),
                    shadowOf(purchase).getResultIntent());
            idle(100);

            assertEquals(10001, store.requestCode);
            // Row 0 sells codec_g729.
            assertEquals("codec_g729", store.intent.getStringExtra("sku"));
            assertFalse(ValnorelApp.getInstance().isG729Purchased());
            assertTrue(screen.findViewById(R.id.screen_main).isShown());
            assertEquals(screen.getString(R.string.label_purchase), ((Button) list.getChildAt(0)
                    .findViewById(R.id.catalogItemPurchaseButton)).getText().toString());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void storePurchasesUnlockOnlyWhatTheServerConfirms() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        StubServer.start(uploads.getRoot());
        try {
            openScreen();
            // Two purchases with purchaseState 0 and 2. Only the first is expected to unlock its
            // product.
            BillingHelper.addPurchaseForTest(context, purchase("GPA.0001", "codec_g729", 0));
            BillingHelper.addPurchaseForTest(context, purchase("GPA.0002", "codec_h264", 2));
            ValnorelApp app = ValnorelApp.getInstance();
            // Waits until G729 unlocks. The extra idle(1000) gives any later update, such as one
            // for H264, time to land before the test asserts it stays locked.
            for (int i = 0; i < 100 && !app.isG729Purchased(); i++) {
                idle(100);
            }
            idle(1000);

            assertTrue(app.isG729Purchased());
            assertFalse(app.isH264Purchased());
            assertFalse(app.isValnorelGoldPurchased());
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void withoutTheStoreAppNothingIsBought() throws Exception {
        PremiumFeaturesActivity screen = openScreen();
        ListView list = screen.findViewById(R.id.catalogListView);

        list.getChildAt(0).findViewById(R.id.catalogItemPurchaseButton).performClick();
        idle(100);

        assertEquals(screen.getString(R.string.billing_package_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.screen_wait).isShown());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recycledRowBuysTheProductItNowShows() throws Exception {
        PremiumFeaturesActivity screen = openScreen();
        Product[] products = new InAppProductMap().values().toArray(new Product[0]);
        final List<Integer> bought = new ArrayList<Integer>();
        // A separate adapter whose listener records the positions it is told were clicked.
        PremiumFeaturesAdapter adapter = new PremiumFeaturesAdapter(screen, screen, products,
                new PremiumFeaturesAdapter.PurchaseClickListener() {
                    @Override
                    public void onPurchaseClicked(int position) {
                        bought.add(position);
                    }
                });
        ListView list = screen.findViewById(R.id.catalogListView);

        View row = adapter.getView(0, null, list);
        // Passing the view made for position 0 as convertView makes the adapter reuse it for
        // position 2. The label and the click must then both follow position 2.
        View recycled = adapter.getView(2, row, list);
        recycled.findViewById(R.id.catalogItemPurchaseButton).performClick();

        assertEquals(products[2].getLabel(screen),
                ((TextView) recycled.findViewById(R.id.catalogItemName)).getText().toString());
        assertEquals(Collections.singletonList(2), bought);
    }

    @Test
    public void storePurchaseUpdateLocksWhatWasNotBought() throws Exception {
        PremiumFeaturesActivity screen = openScreen();
        ValnorelApp app = ValnorelApp.getInstance();
        // Both the flag and the codec are set directly. With no store purchase behind them, the
        // update broadcast is expected to clear both.
        app.setG729Purchased(true);
        AccountDatabase.getInstance().setG729Enabled(true);

        screen.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle(300);

        assertFalse(app.isG729Purchased());
        for (Codec codec : AccountDatabase.getInstance().getGeneralAudioCodecs()) {
            // codec.toString() is the failure message, naming the codec that broke the check.
            assertFalse(codec.toString(), "CODEC_G729".equals(codec.encoding) && codec.enabled);
        }
    }

    // ------------------------------------------------------------------------------------------

    private static Purchase purchase(String orderId, String sku, int state) throws Exception {
        // Builds the purchase JSON by concatenation, so the arguments must not contain quotes. The
        // token and signature come from orderId, so each purchase differs: "GPA.0001" gives
        // "token-GPA.0001" and "signature-GPA.0001".
        String json = "{\"orderId\":\"" + orderId + "\",\"packageName\":\""
                + RuntimeEnvironment.getApplication().getPackageName() + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state
                + ",\"developerPayload\":\"payload\",\"purchaseToken\":\"token-" + orderId + "\"}";
        return new Purchase("inapp", json, "signature-" + orderId);
    }

    /**
     * The device has the store app that hosts in-app billing.
     */
    private static void installStoreApp() {
        // Registering a PackageInfo with this package name in the shadow package manager makes the
        // app find the package installed.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    private static PremiumFeaturesActivity openScreen() throws InterruptedException {
        PremiumFeaturesActivity screen = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup().get();
        // The billing service connects and reads the account's purchases.
        idle(300);
        return screen;
    }

    /**
     * Runs ms / 20 rounds of idling and 20 ms real sleep, so background threads get real time to
     * post results. The division is an integer one: idle(300) is 15 rounds, and idle(10) is none.
     * The final idle runs what the last sleep let through.
     */
    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
