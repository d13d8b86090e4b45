/*
 * Checks an in-app purchase license. start2 creates a billing helper with this object as callback,
 * and the helper is destroyed once the inventory reports ready.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

public class InAppPurchaseLicense implements InAppBillingHelper.PurchaseCallback, LicenseChecker {
    private InAppBillingHelper billing;

    @Override
    public void start2() {
        billing = new InAppBillingHelper(ValnorelApp.getContext(), this);
    }

    @Override
    public void onInventoryReady() {
        billing.destroy();
    }
}
