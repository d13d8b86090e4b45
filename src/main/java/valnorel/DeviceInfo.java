package valnorel;

import android.os.Build;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Static accessors for the device and app fields sent with verification requests. Every value is
 * returned as a String.
 */
final public class DeviceInfo {
    static String getAccounts() {
        return StringUtils.join(ActivityLookup.getAccountNames(ValnorelApp.getInstance()), ",");
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getDeviceId() {
        return ValnorelApp.getInstance().getTelephonyInfo().getAlternateDeviceId();
    }

    static String getVersionName() {
        return ValnorelApp.getInstance().versionName;
    }

    static String getVersionCode() {
        return String.valueOf(ValnorelApp.getInstance().versionCode);
    }

    static String getPackageName() {
        return ValnorelApp.getInstance().getApplicationContext().getPackageName();
    }

    /**
     * Calls NonceStore.generateNonce on every call, so call it once per request. The reply is
     * later checked with NonceStore.isNonceKnown.
     */
    static String getNonce() {
        return String.valueOf(NonceStore.generateNonce());
    }
}
