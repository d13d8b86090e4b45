package valnorel;

import android.os.Build;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Static accessors for the device and app fields sent with verification requests. Every value is
 * returned as a String.
 */
final public class DeviceInfo {
    /**
     * The device's account names joined by commas; empty (not null, which no request may carry)
     * when the app sees no account, as on most phones since Android 8.
     */
    static String getAccounts() {
        String names = StringUtils.join(ActivityLookup.getAccountNames(ValnorelApp.getInstance()), ",");
        return names != null ? names : "";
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
