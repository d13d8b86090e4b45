/*
 * Decides whether a call log number is usable: it must be non-empty and not one of three reserved
 * strings. From KitKat on, the presentation must also pass NumberUtils.isValueOne.
 */
package valnorel;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class ContactNumberValidator {
    private static final Set<String> specialNumbers;

    static {
        specialNumbers = new HashSet<String>(3);
        ContactNumberValidator.specialNumbers.add("-1");
        ContactNumberValidator.specialNumbers.add("-2");
        ContactNumberValidator.specialNumbers.add("-3");
    }

    private ContactNumberValidator() {
        super();
    }

    public static boolean isValidNumber(final CharSequence number, final int presentation) {
        return VersionCheck.isAtLeastKitKat() ? NumberUtils.isValueOne(presentation)
                && !TextUtils.isEmpty(number) && isNotSpecial(number) : !TextUtils
                .isEmpty(number) && isNotSpecial(number);
    }

    private static boolean isNotSpecial(final CharSequence number) {
        // A null number passes this check, but isValidNumber has already rejected it through
        // TextUtils.isEmpty.
        return number == null || !specialNumbers.contains(number.toString());
    }
}
