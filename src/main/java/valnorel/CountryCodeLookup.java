package valnorel;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Looks up the international calling code of a country (region) code through libphonenumber.
 */
public class CountryCodeLookup {
    private static CountryCodeLookup instance;

    private final PhoneNumberUtil phoneNumberUtil;

    private CountryCodeLookup() {
        phoneNumberUtil = PhoneNumberUtil.getInstance();
    }

    public static synchronized CountryCodeLookup getInstance() {
        if (instance == null) {
            instance = new CountryCodeLookup();
        }
        return instance;
    }

    /**
     * The calling code of a two-letter region code in either case, for example 49 for "DE" or "de";
     * 0 for a region libphonenumber does not know.
     */
    public int getCallingCode(String region) {
        if (region == null) {
            return 0;
        }
        return phoneNumberUtil.getCountryCodeForRegion(region.trim().toUpperCase(Locale.US));
    }
}
