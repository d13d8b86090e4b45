/*
 * Holds one detector per process, built from a TelephonyManager and a Locale, and derives an
 * upper-case country code by trying several sources in turn. init must run first, because
 * getInstance returns null until it does. The three static methods synchronize on the class.
 */
package valnorel;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

class CountryDetector {
    private static CountryDetector instance;
    private final TelephonyManager telephonyManager;
    private final Locale locale;

    //Disable creation of a new instances. Private constructor.
    private CountryDetector(TelephonyManager telephonyManager, Locale locale) {
        this.telephonyManager = telephonyManager;
        this.locale = locale;
    }

    /**
     * Sources are tried in order: network country (GSM phones only), SIM country, locale country,
     * then "US". TextUtils.isEmpty treats null and "" alike, so either one moves on to the next
     * source. For example, a CDMA phone with SIM country "ca" yields "CA".
     */
    String detectCountryCode() {
        String country = null;
        if (isGsmPhone()) {
            country = getNetworkCountry();
        }

        if (TextUtils.isEmpty(country)) {
            country = getSimCountry();
        }

        if (TextUtils.isEmpty(country)) {
            country = getLocaleCountry();
        }

        if (TextUtils.isEmpty(country)) {
            country = "US";
        }

        return country.toUpperCase(Locale.US);
    }

    private boolean isGsmPhone() {
        return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
    }

    private String getNetworkCountry() {
        return telephonyManager.getNetworkCountryIso();
    }

    private String getSimCountry() {
        return telephonyManager.getSimCountryIso();
    }

    private String getLocaleCountry() {
        return locale != null ? locale.getCountry() : null;
    }

    // Singleton functions:
    static synchronized void init(TelephonyManager telephonyManager, Locale locale) {
        // Only the first call creates the instance, so later calls leave the original
        // TelephonyManager and Locale in place.
        if (instance == null) {
            instance = new CountryDetector(telephonyManager, locale);
        }
    }

    static synchronized CountryDetector getInstance() {
        return instance;
    }

    static synchronized boolean isInitialized() {
        return instance != null;
    }
}
