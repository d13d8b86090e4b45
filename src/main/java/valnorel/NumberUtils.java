/*
 * Phone number helpers that detect and strip the domain of SIP-style addresses, and format or
 * normalize dialed numbers with libphonenumber and Android's PhoneNumberUtils. The three-argument
 * formatNumber picks a region, possibly from the E.164 form, then delegates to the two-argument
 * one.
 */
package valnorel;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.annotation.TargetApi;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public final class NumberUtils {

    public static boolean isSipUri(String number) {

        return number != null &&
                (number.contains("@") || number.contains("%40"));
    }

    /**
     * A literal '@' wins over '%40'. For example "alice@host" gives "alice", and text with neither
     * marker is returned as is. number must not be null.
     */
    public static String stripDomain(String number) {

        int offset = number.indexOf("@");

        if (offset < 0) {
            offset = number.indexOf("%40");
        }

        if (offset >= 0) {
            number = number.substring(0, offset);
        }

        return number;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isValueOne(int value) {
        return value == 1;
    }

    public static String formatNumber(String number, String numberE164, String countryISO)
    {
        // Any non-dialable character makes the number come back unformatted.
        int i = number.length();
        int j = 0;
        while (j < i)
        {
            if (!PhoneNumberUtils.isDialable(number.charAt(j))) {
                return number;
            }
            j += 1;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // When a '+'-prefixed E.164 number parses to a region and indexOf is -1 or 0, that region
        // replaces countryISO. For example, number "0301234567" with "+49301234567" lacks
        // "49301234567", so the E.164 region is used. A parse error keeps countryISO.
        if ((numberE164 != null) && (numberE164.length() >= 2) && (numberE164.charAt(0) == '+'))
        {
            try {
                String countryCode = phoneUtil.getRegionCodeForNumber(phoneUtil.parse(numberE164, "ZZ"));
                if (!TextUtils.isEmpty(countryCode) && (NumberUtils.normalizeNumber(number).indexOf(numberE164.substring(1)) <= 0)) {
                    countryISO = countryCode;
                }
            }
            catch (NumberParseException e)
            {
            }
        }
        String formatted = formatNumber(number, countryISO);
        if (formatted != null) {
            number = formatted;
        }
        return number;
    }

    /**
     * Numbers starting with '#' or '*' are returned untouched, and a parse failure returns null.
     * For region KR, a number typed with the +82 code gets national format; all others keep their
     * original layout.
     */
    public static String formatNumber(String number, String countryISO) {
        String formatted = null;
        if (!number.startsWith("#") && !number.startsWith("*")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            formatted = null;
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parseAndKeepRawInput(number, countryISO);
                if ("KR".equals(countryISO) && (phoneNumber.getCountryCode() == phoneUtil.getCountryCodeForRegion("KR"))
                        && (phoneNumber.getCountryCodeSource() == Phonenumber.PhoneNumber.CountryCodeSource.FROM_NUMBER_WITH_PLUS_SIGN)) {
                    return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
                return phoneUtil.formatInOriginalFormat(phoneNumber, countryISO);
            } catch (NumberParseException e) {
                return formatted;
            }
        } else {
            return number;
        }
    }

    /**
     * Keeps decimal digits as ASCII and a '+' only in first position, and drops other symbols. The
     * first ASCII letter restarts the work on keypad-converted text, so "+1 (800) FLOWERS" becomes
     * "+18003569377".
     */
    public static String normalizeNumber(String number) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = number.length();

        int i = 0;
        for (;i < length; i++) {
            char ch = number.charAt(i);

            int digit = Character.digit(ch, 10);
            if (digit != -1) {
                stringBuilder.append(digit);
            } else {
                if (i == 0 && ch == '+') {
                    stringBuilder.append(ch);

                } else if ( (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {

                    return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
                }
            }
        }

        return stringBuilder.toString();
    }
}
