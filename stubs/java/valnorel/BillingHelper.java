package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing client (the Play billing service is not available
 * here). It answers as Play would for an account that has bought nothing: setup succeeds (reported
 * asynchronously on the main looper), the inventory holds no purchase and no product details, and
 * a purchase flow fails: the purchase screen it starts with the caller's request code finishes
 * without a purchase, and that activity result, handed to {@link #handleActivityResult}, reports
 * the failure to the purchase listener. Only a test's own call, {@link #addPurchaseForTest}, puts a
 * purchase into the inventory.
 */
public class BillingHelper {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    public static final int RESPONSE_ERROR = 6;

    /**
     * Extra of the purchase screen's result holding the response code.
     */
    static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The purchases of the (simulated) Play account, keyed by SKU. They outlive a helper, as the
     * purchases of a real account do. Filled only by {@link #addPurchaseForTest}.
     */
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<String, Purchase>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging = false;
    private String debugTag = "BillingHelper";

    private boolean setupDone = false;
    private boolean setupStarted = false;
    private boolean disposed = false;
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    private int purchaseRequestCode;
    private String purchaseSku;
    private PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryFinishedListener {
        void onInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface PurchasesListener {
        void onResult(List<Purchase> purchases, List<BillingResult> results);
    }

    /**
     * Another asynchronous operation is still running.
     */
    public static class BusyException extends Exception {
        public BusyException(String message) {
            super(message);
        }
    }

    /**
     * A purchase flow cannot start because another asynchronous operation is still running.
     */
    public static class AsyncOperationException extends Exception {
        public AsyncOperationException(String message) {
            super(message);
        }
    }

    /**
     * Purchases cannot be consumed now.
     */
    public static class ConsumeException extends Exception {
        public ConsumeException(String message) {
            super(message);
        }
    }

    /**
     * The simulated service needs nothing from the context.
     */
    public BillingHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    /**
     * Connects to the (simulated) billing service. The listener hears success later, from the main
     * looper, as it would once a real service connection is made.
     */
    public void startSetup(final SetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of");
        }
        if (setupStarted) {
            throw new IllegalStateException("BillingHelper is already set up");
        }
        setupStarted = true;
        logDebug("Starting in-app billing setup.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                logDebug("In-app billing setup successful.");
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
                }
            }
        });
    }

    public boolean isSetUp() {
        return setupDone && !disposed;
    }

    public boolean isSetupDone() {
        return isSetUp();
    }

    public synchronized boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Reads the account's purchases; the listener gets them on the main looper.
     */
    public void queryInventoryAsync(final InventoryFinishedListener listener) throws BusyException {
        checkSetupDone("queryInventory");
        if (!startAsync("refresh inventory")) {
            throw new BusyException("Can't start async operation (refresh inventory) because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (disposed) {
                    return;
                }
                BillingInventory inventory = buildInventory();
                logDebug("Inventory query finished, " + inventory.getPurchases().size() + " purchase(s).");
                if (listener != null) {
                    listener.onInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."),
                            inventory);
                }
            }
        });
    }

    /**
     * The account's purchases, read at once.
     */
    public BillingInventory getInventory() throws BillingException {
        if (!isSetUp()) {
            throw new BillingException(RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up");
        }
        return buildInventory();
    }

    /**
     * Starts the purchase screen for the SKU with the caller's request code. The screen sells
     * nothing: it finishes without a purchase, and its result, passed on by the activity's
     * onActivityResult to {@link #handleActivityResult}, reports the failure to the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String developerPayload)
            throws AsyncOperationException {
        checkSetupDone("launchPurchaseFlow");
        if (!startAsync("launchPurchaseFlow")) {
            throw new AsyncOperationException("Can't start async operation (launchPurchaseFlow) because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        logDebug("Starting the purchase screen for " + sku);
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;

        Intent intent = new Intent(activity, PurchaseActivity.class);
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", developerPayload);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Takes the result of the purchase screen. Returns false for any other request, which the
     * activity then handles itself. The stand-in's purchase screen never completes a purchase, so
     * the listener always hears a failure.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        endAsync();

        BillingResult result;
        if (data == null) {
            result = new BillingResult(RESPONSE_ERROR, "Null data in purchase result");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            int response = data.getIntExtra(EXTRA_RESPONSE_CODE, RESPONSE_USER_CANCELED);
            result = new BillingResult(response, "Purchase of " + purchaseSku + " did not complete");
        } else {
            int response = data.getIntExtra(EXTRA_RESPONSE_CODE, RESPONSE_ERROR);
            result = new BillingResult(response == RESPONSE_OK ? RESPONSE_ERROR : response,
                    "Purchase of " + purchaseSku + " returned no purchase");
        }
        logDebug("Purchase failed: " + result);
        if (listener != null) {
            listener.onPurchaseFinished(result, null);
        }
        return true;
    }

    /**
     * Consumes the given purchases, which removes them from the account. The listener gets one
     * result per purchase on the main looper.
     */
    public void clearPurchases(final List<Purchase> purchases, final PurchasesListener listener)
            throws ConsumeException {
        if (!isSetUp()) {
            throw new ConsumeException("Billing is not set up");
        }
        if (!startAsync("consume")) {
            throw new ConsumeException("Can't start async operation (consume) because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BillingResult> results = new ArrayList<BillingResult>();
                for (Purchase purchase : purchases) {
                    boolean removed;
                    synchronized (ownedPurchases) {
                        removed = ownedPurchases.remove(purchase.getProductId()) != null;
                    }
                    results.add(removed
                            ? new BillingResult(RESPONSE_OK, "Successful consume of sku " + purchase.getProductId())
                            : new BillingResult(RESPONSE_ITEM_UNAVAILABLE, "Item not owned: " + purchase.getProductId()));
                }
                endAsync();
                if (!disposed && listener != null) {
                    listener.onResult(purchases, results);
                }
            }
        });
    }

    /**
     * Ends the connection; answers still pending are dropped.
     */
    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        disposed = true;
        purchaseListener = null;
    }

    /**
     * For tests only: gives the simulated account a purchase, and tells the app the way Play does,
     * with a purchases-updated broadcast.
     */
    public static void addPurchaseForTest(Context context, Purchase purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.put(purchase.getProductId(), purchase);
        }
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
    }

    static String describeResponse(int response) {
        switch (response) {
            case RESPONSE_OK:
                return "0:OK";
            case RESPONSE_USER_CANCELED:
                return "1:User Canceled";
            case RESPONSE_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case RESPONSE_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case RESPONSE_ERROR:
                return "6:Error";
            default:
                return response + ":Unknown";
        }
    }

    private BillingInventory buildInventory() {
        BillingInventory inventory = new BillingInventory();
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases.values()) {
                inventory.addPurchase(purchase);
            }
        }
        return inventory;
    }

    private void checkSetupDone(String operation) {
        if (!isSetUp()) {
            throw new IllegalStateException("BillingHelper is not set up. Can't perform operation: " + operation);
        }
    }

    private synchronized boolean startAsync(String operation) {
        if (asyncInProgress) {
            return false;
        }
        asyncOperation = operation;
        asyncInProgress = true;
        return true;
    }

    private synchronized void endAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(debugTag, message);
        }
    }

    /**
     * The purchase screen of the stand-in: there is nothing to buy, so it finishes at once with
     * "item unavailable", which comes back to the caller as the result of its request.
     */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = new Intent();
            result.putExtra(EXTRA_RESPONSE_CODE, RESPONSE_ITEM_UNAVAILABLE);
            setResult(RESULT_CANCELED, result);
            finish();
        }
    }
}
