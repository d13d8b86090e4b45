/*
 * Returns the upper-case country code, creating the CountryDetector singleton on first use from
 * the telephony service and the default Locale.
 */
package valnorel;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryHelper {

    public static String getCountryCode(Context context) {
        if (!CountryDetector.isInitialized()) {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            CountryDetector.init(telephonyManager, Locale.getDefault());

        }
        return CountryDetector.getInstance().detectCountryCode();
    }

}
