/*
 * Wraps BillingHelper for in-app purchases, and only does so when the configured license type
 * supports them. Setup runs asynchronously. On success, SetupListener registers a receiver for
 * purchase-update broadcasts and queries the inventory. Each broadcast comes back through onChange
 * and re-queries with the same inventoryQuery. When inventory loads, the PurchaseCallback is told.
 * destroy undoes the receiver registration and disposes the helper. purchaseLocked is static, so
 * every instance shares it.
 */
package valnorel;

import android.content.Context;
import android.content.IntentFilter;

import com.valnorel.android.phone.ValnorelApp;

public class InAppBillingHelper implements ActionReceiver.ChangeListener {
    /**
     * Evaluated once when the class loads.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    /**
     * Shared by all instances; this class only stores and returns it.
     */
    private static boolean purchaseLocked = false;

    private BillingHelper billingHelper;
    private ActionReceiver purchaseReceiver;
    private PurchaseCallback listener;
    private Context context;
    /**
     * Set only after setup succeeds; together with a non-null billingHelper it makes isReady true.
     */
    private boolean setupDone = false;
    /**
     * Blocks a second query while one is running; only onInventoryLoaded clears it.
     */
    private boolean queryInProgress = false;
    /**
     * Created by queryInventory and reused by every onChange re-query.
     */
    private valnorel.InventoryListener inventoryQuery;

    public interface PurchaseCallback {
        void onInventoryReady();
    }

    public InAppBillingHelper(Context context) {
        // When in-app purchase is unsupported, billingHelper and context stay null, isReady
        // returns false, and destroy does nothing.
        if (FeatureFlags.getLicenseType().supportsInAppPurchase()) {
            setupBilling(context);
            this.context = context;
        }
    }

    /**
     * The listener is stored after the delegated constructor has already started setup.
     */
    public InAppBillingHelper(Context context, PurchaseCallback listener) {
        this(context);
        this.listener = listener;
    }

    public void destroy() {
        // A receiver exists only if setup succeeded, because SetupListener creates it.
        if (purchaseReceiver != null)
            context.unregisterReceiver(purchaseReceiver);

        // The helper is disposed only after a successful setup, then dropped so isReady turns
        // false.
        if (isReady()) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    public boolean isReady() {
        return (billingHelper != null) && setupDone;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    public void onChange() {
        if (DBG)
            Log2.log("InAppPurchase", "receive billing broadcast");

        // BusyException is logged and the broadcast is dropped without a retry.
        try {
            billingHelper.queryInventoryAsync(inventoryQuery);
        } catch (BillingHelper.BusyException e) {
            Log2.log("InAppPurchase", "Error querying inventory. Another async operation in progress.");
        }
    }

    private void setupBilling(Context context) {
        billingHelper = new BillingHelper(context);

        if (DBG) {
            billingHelper.enableDebugLogging(true, "InAppPurchase");
            Log2.log("InAppPurchase", "Start billing helper");
        }

        // Completion arrives later in SetupListener.onSetupFinished, which sets setupDone.
        billingHelper.startSetup(new SetupListener());
    }

    /**
     * Returns silently when billing is not connected (setup is restarted instead) or a query is
     * already running.
     */
    private void queryInventory() {
        if (ensureConnected()) {
            if (queryInProgress || billingHelper.isAsyncInProgress())
                return;

            queryInProgress = true;

            if (DBG)
                Log2.log("InAppPurchase", "Proceed with the query inventory.");

            inventoryQuery = new valnorel.InventoryListener(new InventoryListener());
            try {
                billingHelper.queryInventoryAsync(inventoryQuery);
            } catch (BillingHelper.BusyException e) {
                Log2.log("InAppPurchase", "Error querying inventory. Another async operation in progress.");
            }
        }
    }

    /**
     * If the helper lost its setup, this disposes it and starts a fresh setup. It returns false so
     * the caller skips this query, and the new setup queries inventory itself once it succeeds.
     */
    private boolean ensureConnected() {
        if (!billingHelper.isSetUp()) {
            billingHelper.dispose();
            setupBilling(context);
            return false;
        }
        return true;
    }

    public static boolean isPurchaseLocked() {
        return purchaseLocked;
    }

    public static void setPurchaseLocked(boolean purchaseLocked) {
        InAppBillingHelper.purchaseLocked = purchaseLocked;
    }

    class SetupListener implements BillingHelper.SetupFinishedListener {
        private SetupListener() {}

        @Override
        public void onSetupFinished(BillingResult result) {
            if (DBG)
                Log2.log("InAppPurchase", "Setup finished.");

            if (!result.isSuccess())
                Log2.log("InAppPurchase", "Problem setting up in-app billing :" + result);
            else {
                purchaseReceiver = new ActionReceiver(InAppBillingHelper.this);
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(purchaseReceiver, filter);

                if (DBG)
                    Log2.log("InAppPurchase", "Setup successful. Querying inventory.");

                // Set before the isReady check so that check passes with the helper present.
                setupDone = true;
                if (isReady())
                    queryInventory();
            }
        }
    }

    class InventoryListener implements valnorel.InventoryListener.InventoryCallback {
        private InventoryListener() {}

        @Override
        public void onInventoryLoaded() {
            // Clears the guard so a later queryInventory can start a new query.
            queryInProgress = false;
            if (listener != null)
                listener.onInventoryReady();
        }
    }
}
