/*
 * Base for purchasable features. Each product builds its FeatureLock once, at construction, and
 * records whether its SKU has store details. purchase first fetches a developer payload from the
 * server, then launches the billing purchase flow. A successful purchase must also pass a server
 * purchase state request before the lock is unlocked, the product marked purchased and the view
 * refreshed. The view is set busy at the start, and busy is cleared when an error is shown or the
 * purchase flow reports back.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;

import com.voxsun.www.R;

public abstract class Product {
    protected boolean purchased = false;
    private final FeatureLock lock;

    protected Product() {
        // Runs before the subclass constructor body, so getSku and createLock must not rely on
        // subclass fields; the subclasses here return constants.
        inStore = ProductDetailsStore.getInstance().contains(getSku());
        lock = createLock();
    }

    abstract public String getSku();

    abstract protected FeatureLock createLock();

    public FeatureLock getLock() {
        return lock;
    }

    public String getLabel(Context context) {
        return context.getString(Product.this.getLabelResId());
    }

    public String getDescription(Context context) {
        return context.getString(Product.this.getDescriptionResId());
    }

    abstract protected int getLabelResId();

    abstract protected int getDescriptionResId();

    public void purchase(final Activity activity, final BillingHelper helper, final ProductView view) {
        // Buys the product's own SKU; the four-argument form lets a caller pass another, such as a
        // gold tier SKU.
        purchase(activity, helper, view, getSku());
    }

    public void purchase(final Activity activity, final BillingHelper helper, final ProductView view, final String sku) {
        view.setBusy(true);
        new DeveloperPayloadRequest().send(new RequestBase.ResultCallback() {
            @Override
            public void onSuccess(String payload) {
                // If setup is not done or another async billing operation is running, the purchase
                // flow is not launched.
                if (helper.isSetupDone()) {
                    if (!helper.isAsyncInProgress()) {
                        try {
                            // The server-issued payload is passed along with the purchase as its
                            // developer payload.
                            helper.launchPurchaseFlow(activity, sku,
                                    10001, new PurchaseCallback(view), payload);
                        } catch (BillingHelper.AsyncOperationException ex) {
                            view.showError(R.string.billing_error_another_async_operation);
                            view.setBusy(false);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                view.setBusy(false);
                view.showError(R.string.billing_error_connection);
            }
        });
    }

    class PurchaseCallback implements BillingHelper.PurchaseFinishedListener {
        private ProductView callback;

        private PurchaseCallback(ProductView callback) {
            this.callback = callback;
        }

        @Override
        public void onPurchaseFinished(BillingResult result, final Purchase purchase) {
            // A failed result only clears busy; no error is shown.
            if (result.isFailure()) {
                callback.setBusy(false);
            } else {
                // The product is unlocked only after the server records the purchase; a rejection
                // shows an authenticity error and leaves the lock unchanged.
                new PurchaseStateRequest(purchase).send(new RequestBase.ResultCallback() {
                    @Override
                    public void onSuccess(String s) {
                        Product.this.getLock().unlock();
                        Product.this.purchased = true;
                        callback.update();
                        callback.setBusy(false);
                    }

                    @Override
                    public void onError(String s) {
                        callback.showError(R.string.billing_error_authenticity);
                        callback.setBusy(false);
                    }
                });
            }
        }
    }

    public boolean isPurchased() {
        return purchased;
    }

    @Override
    public boolean equals(Object o) {
        // Two products are equal when their SKUs match.
        Product product = (Product) o;
        String sku = product.getSku();
        return this.getSku().equals(sku);
    }

    /**
     * Field initializers run before the constructor body, so this false does not overwrite the
     * value the constructor sets.
     */
    private boolean inStore = false;
}
