/*
 * License kinds, with two helper predicates that ignore the constant they are called on and test
 * the type from FeatureFlags. For example, NOT_AVAILABLE.isPrepaidLicense() is true when PREPAID
 * is configured.
 */
package valnorel;

public enum LicenseType {
    IN_APP_PURCHASE,
    PREPAID,
    NOT_AVAILABLE,
    PREPAID_LIMITED;

    public boolean supportsInAppPurchase() {
        return FeatureFlags.getLicenseType() == IN_APP_PURCHASE ||
                FeatureFlags.getLicenseType() == PREPAID_LIMITED;
    }

    public boolean isPrepaidLicense() {
        return FeatureFlags.getLicenseType() == PREPAID ||
                FeatureFlags.getLicenseType() == PREPAID_LIMITED;
    }
}
