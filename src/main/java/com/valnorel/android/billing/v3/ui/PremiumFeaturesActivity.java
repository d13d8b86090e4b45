/*
 * Shows a list of purchasable products in a ListView and starts a purchase when a row is clicked.
 * The catalog is every product from InAppProductMap plus a trailing ContactUsProduct, and the
 * activity acts as both the adapter's click listener and the ProductView the purchase reports back
 * to. A static purchase lock on InAppBillingHelper ties the steps together. It is set after a
 * purchase starts and cleared by setBusy(false) or onActivityResult, and onBackPressed ignores
 * back while it is set. When the intent says the screen was opened from a call, leaving by home or
 * back first returns to the in-call screen.
 */
package com.valnorel.android.billing.v3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

import android.support.v7.app.ActionBar;
import valnorel.ActivityLookup;
import valnorel.AnalyticsActivity;
import valnorel.BillingHelper;
import valnorel.BillingException;
import valnorel.BillingResult;
import valnorel.ContactUsProduct;
import valnorel.FeatureFlags;
import valnorel.InAppBillingHelper;
import valnorel.InAppProductMap;
import valnorel.InCallPresenter;
import valnorel.Log2;
import valnorel.PremiumFeaturesAdapter;
import valnorel.Product;
import valnorel.ProductView;
import valnorel.Purchase;
import valnorel.ThemeHelper;
import valnorel.ToastUtils;
import valnorel.ViewUtils;

public class PremiumFeaturesActivity extends AnalyticsActivity implements PremiumFeaturesAdapter.PurchaseClickListener, ProductView {
    /**
     * Built in onCreate from the product catalog; getItem maps a clicked row back to its Product.
     */
    private PremiumFeaturesAdapter catalogAdapter;
    /**
     * Created in onCreate and released in onDestroy; onPurchaseClicked, the clear-test-purchases
     * button and onActivityResult all reach the billing helper through it.
     */
    private InAppBillingHelper billingManager;
    /**
     * Read once in onCreate from the intent extra; closeToInCall uses it on both home and back.
     */
    private boolean launchedFromInCall;

    @Override
    public void onPurchaseClicked(final int position) {
        // Billing readiness is checked before package availability, so an unready store shows only
        // the first toast and no purchase starts.
        if (!this.billingManager.isReady()) {
            Toast.makeText(this, R.string.billing_not_supported_short, Toast.LENGTH_LONG).show();
        } else if (!FeatureFlags.getInstance().isPackageAvailable()) {
            Toast.makeText(this, R.string.billing_package_not_available, Toast.LENGTH_LONG).show();
        } else {
            // The helper comes from the manager at click time and is passed to the product
            // together with this activity as the ProductView callback.
            final BillingHelper billingManager = this.billingManager.getBillingHelper();
            final Product item = this.catalogAdapter.getItem(position);
            // When the adapter gives no product for the position, nothing starts and the lock is
            // left as it was.
            if (item != null) {
                item.purchase(this, billingManager, this);
                // The lock is set only after the purchase flow has started. onActivityResult or
                // the end of the purchase (setBusy(false)) clears it, and while it is set
                // onBackPressed ignores back.
                InAppBillingHelper.setPurchaseLocked(true);
            }
        }
    }

    @Override
    public void update() {
        // Called back by a product after its state changes, so the rows redraw.
        catalogAdapter.notifyDataSetChanged();
    }

    @Override
    public void setBusy(final boolean busy) {
        // The main and wait screens always get opposite visibilities, so exactly one of them
        // shows.
        ViewUtils.findView(this, R.id.screen_main).setVisibility(busy ? View.GONE : View.VISIBLE);
        ViewUtils.findView(this, R.id.screen_wait).setVisibility(busy ? View.VISIBLE : View.GONE);
        // A purchase ends here however it ends (no payload, another operation, the store's
        // answer), so back works again.
        if (!busy) {
            InAppBillingHelper.setPurchaseLocked(false);
        }
    }

    @Override
    public void showError(final int errorMessageId) {
        // Turns the resource id into text and shows it as a message.
        ActivityLookup.showMessage(this, getString(errorMessageId));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Runs before finish so that the in-call screen is started while this activity is
                // still alive.
                closeToInCall();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.premium_features_list);
        final View waitingScreen = ViewUtils
                .findView(this, R.id.screen_wait);
        // The wait screen starts hidden; only setBusy(true) shows it.
        if (waitingScreen != null) {
            waitingScreen.setVisibility(View.GONE);
        }
        // Contact-us is appended after the map's products. For example, three mapped products give
        // a four-item array with contact-us at index 3.
        final List<Product> catalog = new ArrayList(
                new InAppProductMap().values());
        catalog.add(new ContactUsProduct());
        final Product catalogItems[] = catalog.toArray(new Product[
                catalog.size()]);

        // Must exist before any click, because onPurchaseClicked dereferences it without a null
        // check.
        billingManager = new InAppBillingHelper(this);
        catalogAdapter = new PremiumFeaturesAdapter(this, this, catalogItems,
                this);
        final PremiumFeaturesAdapter adapter = catalogAdapter;
        final ListView catalogListView
                = (ListView) ViewUtils.findView(this, R.id.catalogListView);
        catalogListView.setAdapter(adapter);

        // The button appears only when the resource flag is true and the layout actually contains
        // the view.
        if (getResources().getBoolean(R.bool.show_clear_test_purchases_button)) {
            final Button clearTestPurchasesButton =
                    (Button) findViewById(R.id.clear_test_purchases_button_id);
            if (clearTestPurchasesButton != null) {
                clearTestPurchasesButton.setVisibility(View.VISIBLE);
                clearTestPurchasesButton
                        .setOnClickListener(new ClearTestPurchasesListener());
            }
        }

        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupHomeUpIndicator(actionBar, this);
        }

        Intent intent = getIntent();
        // A missing extra reads as false, so no in-call return happens.
        launchedFromInCall = intent
                .getBooleanExtra("extra_navigation_from_incall", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection when the activity is destroyed.
        billingManager.destroy();
    }

    /**
     * An inner (non-static) class so it can reach the activity's billingManager.
     */
    class ClearTestPurchasesListener implements View.OnClickListener {
        private ClearTestPurchasesListener() {}

        @Override
        public void onClick(View v) {
            final BillingHelper billingClient =
                    billingManager.getBillingHelper();
            try {
                // Clears the inventory's test products. The callback shows the toast whatever the
                // individual consume results say.
                billingClient.clearPurchases(billingClient.getInventory().getTestProducts(),
                        new BillingHelper.PurchasesListener() {
                            @Override
                            public void onResult(List<Purchase> testPurchases,
                                                 List<BillingResult> consumeResults) {
                                ToastUtils.showToastText(PremiumFeaturesActivity.this,
                                        "Test purchases cleared. Please exit " +
                                                "ExampleApp and start it again.");
                            }
                        });
            } catch (final BillingException e) {
                // A failure is only logged; no toast tells the user.
                Log2.log("PremiumFeaturesActivity", "Query test purchases failed");
            } catch (final BillingHelper.ConsumeException e) {
                Log2.log("PremiumFeaturesActivity", "Consume test purchases failed");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.log("PremiumFeaturesActivity", "onActivityResult(" + requestCode + "," + resultCode
                + "," + data);
        // Cleared before dispatch, so back works again even when the result is not a billing
        // result.
        InAppBillingHelper.setPurchaseLocked(false);
        // When the billing helper does not claim the request code, the result goes to the
        // superclass.
        if (!billingManager.getBillingHelper()
                .handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While a purchase is locked, back does nothing at all, not even the in-call return.
        if (!InAppBillingHelper.isPurchaseLocked()) {
            closeToInCall();
            super.onBackPressed();
        }
    }

    private void closeToInCall() {
        if (launchedFromInCall) {
            // The two false arguments are passed through to the presenter unchanged.
            InCallPresenter.getInstance().startInCallActivity(false, false);
        }
    }
}
