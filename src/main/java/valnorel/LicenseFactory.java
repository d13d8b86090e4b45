/*
 * Maps the configured license type to a checker. IN_APP_PURCHASE gives the in-app checker, PREPAID
 * gives the cert checker, and PREPAID_LIMITED is decided from resources and settings. Any other
 * type gets a checker whose start2 does nothing.
 */
package valnorel;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class LicenseFactory {
    public static LicenseChecker createLicenseChecker() {
        return FeatureFlags.getLicenseType().equals(LicenseType.IN_APP_PURCHASE) ? createInAppChecker() :
                FeatureFlags.getLicenseType().equals(LicenseType.PREPAID) ? createCertChecker() :
                        FeatureFlags.getLicenseType().equals(LicenseType.PREPAID_LIMITED) ?
                                createPrepaidLimitedChecker() : new LicenseChecker() {
                            @Override
                            public void start2() {
                            }
                        };
    }

    private static LicenseChecker createInAppChecker() {
        return new InAppPurchaseLicense();
    }

    private static LicenseChecker createCertChecker() {
        return new CertLicenseChecker();
    }

    /**
     * For PREPAID_LIMITED, the codec-unlock resource picks the test. When it is false, the cert
     * checker is used if the customer's sids contain the configured sid. When it is true, the cert
     * checker is used if the stored QR-unlock flag is set. Otherwise the in-app checker is used.
     */
    private static LicenseChecker createPrepaidLimitedChecker() {
        ValnorelApp app = ValnorelApp.getInstance();

        if (!app.getResources().getBoolean(R.bool.prepaid_limited_codec_unlock)) {
            int[] sids = app.settings.getCustomerSids();
            // Example: configured sid 5 and sids {3, 5} match at i = 1 and give the cert checker;
            // an empty array falls through to in-app.
            for (int i = 0; i < sids.length; i++) {
                if (app.getResources().getInteger(R.integer.prepaid_limited_customer_sid) == sids[i]) {
                    return createCertChecker();
                }
            }
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
            boolean isG729Unlocked = sharedPref.getBoolean(
                    "is_g729_unlocked_with_qr", false);
            if (isG729Unlocked) {
                return createCertChecker();
            }
        }
        return createInAppChecker();

    }
}
