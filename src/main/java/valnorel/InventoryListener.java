/*
 * Handles a finished billing inventory query. It stores price details for every known SKU, locks
 * all in-app products, then asks the server to verify each owned purchase and unlocks or relocks
 * that product's lock by the reply. A purchase the server reports as not recorded is submitted
 * through a purchase state request instead. Finally it starts the server's owned products check
 * and tells the callback the inventory is loaded; per-purchase results arrive later through the
 * request callbacks.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

public class InventoryListener implements BillingHelper.InventoryFinishedListener {
    /**
     * Read once, when the class loads.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private InventoryCallback callback;

    public InventoryListener(InventoryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onInventoryFinished(BillingResult result, BillingInventory inventory) {
        // A null inventory still completes the callback, but skips prices, locking and
        // verification.
        if (inventory == null) {
            callback.onInventoryLoaded();
            return;
        }

        recordPrices(inventory);
        List<Purchase> purchases = inventory.getPurchases();

        final ProductMap products = new InAppProductMap();

        // Locking everything first means a product ends up unlocked only when a verification, a
        // recorded purchase or the owned products check unlocks it.
        ProductLocks.lockAll(products);

        if (DBG) {
            Log2.log("GotInventoryListener", "Owned purchases : " + purchases.toString());
        }

        for (Purchase p : purchases) {
            String sku = p.getProductId();

            Product product = null;
            try {
                // Resolves by key prefix, so a tier SKU such as valnorel_gold_10 maps to the gold
                // product; an unknown SKU is logged and skipped.
                product = ProductLookup.lookup(sku, products);
            } catch (IllegalArgumentException e) {
                Log2.log("GotInventoryListener", "Illegal Sku received. Cannot create product with sku=" + sku);
                continue;
            }
            // This lock belongs to the same map passed to OwnedProductsVerifier below, so both
            // paths act on one lock per product.
            final FeatureLock lock = product.getLock();

            final Purchase purchase = p;
            new VerifyPurchaseRequest(purchase).send(new RequestBase.ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    lock.unlock();
                }

                @Override
                public void onError(String response) {
                    // Exact text match: only this server message leads to recording the purchase,
                    // and any other error relocks.
                    if (response.equals("Purchase not recorded")) {
                        recordPurchase(purchase, lock);
                    } else {
                        lock.lock();
                    }
                }
            });
        }

        verifyOwnedProducts(products);
        callback.onInventoryLoaded();
    }

    private void recordPrices(BillingInventory inventory) {
        List<String> ids = ProductId.getProductSkus();
        for (String sku : ids) {
            // Null for SKUs without store details; storeDetails skips those, so
            // ProductDetailsStore.contains stays false for them.
            SkuDetails details = inventory.getSkuDetails(sku);
            storeDetails(sku, details);
        }
    }

    private void storeDetails(String sku, SkuDetails details) {
        if (details != null) {
            ProductDetailsStore store = ProductDetailsStore.getInstance();
            ProductDetails productDetails = new ProductDetails();
            productDetails.description = details.getDescription();
            productDetails.title = details.getTitle();
            productDetails.price = details.getPrice();
            productDetails.amountMicros = details.getPriceAmountMicros();
            productDetails.currency = details.getPriceCurrencyCode();
            store.putDetails(sku, productDetails);
        }
    }

    /**
     * Server success unlocks the feature; any error locks it.
     */
    private void recordPurchase(Purchase purchase, final FeatureLock lock) {
        new PurchaseStateRequest(purchase).send(new RequestBase.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                lock.unlock();
            }

            @Override
            public void onError(String response) {
                lock.lock();
            }
        });
    }

    /**
     * Both outcomes are ignored here, because the verifier itself unlocks granted products before
     * it calls back.
     */
    private void verifyOwnedProducts(ProductMap products) {
        new OwnedProductsVerifier(products).send(new RequestBase.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                //do nothing
            }

            @Override
            public void onError(String response) {
                //do nothing
            }
        });
    }

    public interface InventoryCallback {
        void onInventoryLoaded();
    }
}
