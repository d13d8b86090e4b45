/*
 * Turns a dialled string into the number to use. Anything VoipContext can parse as an address, or
 * that contains @, is kept as given; otherwise account-based rewriting runs first, then normalize,
 * then the fixed-length prefix rule, each working on the previous step's output.
 */
package valnorel;

import android.content.Context;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.Locale;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumber {
    private final Context context;
    private String number;

    public PhoneNumber(Context context, String str) {
        this.context = context;
        if (isParseable(str) || str.contains("@")) {
            this.number = str;
        } else {
            this.number = normalize(applyNumberRewriting(str));
            applyNumberPrefix();
        }
    }

    public String getString() {
        return this.number;
    }

    @Override
    public String toString() {
        return this.number;
    }

    private void applyNumberPrefix() {
        if (this.context.getResources().getBoolean(R.bool.use_phone_number_rule)) {
            // Integer.parseInt throws NumberFormatException if this resource is not a whole
            // number.
            int length = Integer.parseInt(this.context.getResources().getString(R.string.rule_phone_number_length));
            String digits = digitsOnly(this.number);
            // Example: with length 6, "12 34-56" has six digits and becomes the prefix followed by
            // 123456; any other digit count leaves the number untouched.
            if (digits.length() == length) {
                this.number = this.context.getResources().getString(R.string.rule_phone_number_prefix).concat(digits);
            }
        }
    }

    private String digitsOnly(CharSequence charSequence) {
        StringBuilder sb = new StringBuilder(charSequence.length());
        for (int i = 0; i < charSequence.length(); i++) {
            char charAt = charSequence.charAt(i);
            // Keeps only the ASCII digits 0 to 9, the characters between / and :.
            if (charAt > '/' && charAt < ':') {
                sb.append(charAt);
            }
        }
        return sb.toString();
    }

    private boolean isParseable(String str) {
        VoipContext instance = VoipContext.getInstance();
        try {
            // Success means parseAddress threw no ServiceException; the two buffers it fills are
            // discarded.
            instance.parseAddress(str, new StringBuffer(), new StringBuffer());
            return true;
        } catch (ServiceException e) {
            return false;
        }
    }

    private String applyNumberRewriting(String str) {
        ValnorelApp valnorelApp = ValnorelApp.getInstance();
        AccountDatabase accountDatabase = valnorelApp.settings;
        PhoneNumberUtil parser = PhoneNumberUtil.getInstance();
        Account account = valnorelApp.core.getActiveAccount();
        // Without an active account and its registered user, the string is returned unchanged.
        if (account != null) {
            RegisteredUser registeredUser = account.getRegisteredUser();
            if (registeredUser != null) {
                NumberPrefix numberPrefix = accountDatabase.getNumberPrefix(((AccountConfig) registeredUser.getAccount()).getAccountId());
                if (numberPrefix.isHidden()) {
                    // Removes every occurrence of each character in the user name, not the name as
                    // a substring; e.g. user name ab turns a1b2 into 12.
                    str = stripChars(str, numberPrefix.getUserName());
                }
                // Rewriting needs a verified prefix and a country other than the default; the
                // region code is upper-cased for the parser.
                if (numberPrefix.isVerified() && !numberPrefix.getNumberRewritingCountry().equals(this.context.getString(R.string.number_rewriting_country_default))) {
                    String upperCase = numberPrefix.getNumberRewritingCountry().toUpperCase(Locale.ENGLISH);
                    try {
                        Phonenumber.PhoneNumber parsed = parser.parse(str, upperCase);
                        if (parser.isValidNumber(parsed)) {
                            String numberRewritingPrefix = numberPrefix.getNumberRewritingPrefix();
                            // Invalid or unparseable numbers keep the string as it is; valid ones
                            // become rewriting prefix, country code, a 0 when isItalianLeadingZero
                            // is set, then the national number, e.g. prefix 00, code 39 and
                            // national 612345 with that flag give 00390612345.
                            str = parsed.isItalianLeadingZero() ? numberRewritingPrefix + parsed.getCountryCode() + "0" + parsed.getNationalNumber() : numberRewritingPrefix + parsed.getCountryCode() + parsed.getNationalNumber();
                        }
                    } catch (NumberParseException e) {
                    }
                }
            }
        }
        return str;
    }

    private String stripChars(String str, String chars) {
        for (char c : chars.toCharArray()) {
            str = str.replace(String.valueOf(c), "");
        }
        return str;
    }

    public static String normalize(String str) {
        ValnorelApp instance = ValnorelApp.getInstance();
        // Runs only when the strip preference is on (default off) and the string has no ASCII
        // letter; e.g. (12) 3-4 becomes 1234.
        if (instance.getPrefs().getBoolean(instance.getApplicationContext().getText(R.string.pref_key_strip_chars).toString(), false) && !str.matches(".*[a-zA-Z]+.*")) {
            str = str.replaceAll("(\\s|\\.|\\-|\\(|\\)|\\[|\\]|\\{|\\}|\\/)+", "");
        }
        return str;
    }
}
