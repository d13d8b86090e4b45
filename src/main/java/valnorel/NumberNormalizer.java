package valnorel;

/**
 * Maps text typed or shown on the dialpad to dialpad digits: letters to the key that carries them
 * (ABC on 2, ... WXYZ on 9), and numbers to their digits alone. Smart dial search matches names and
 * numbers against the digits typed this way.
 */
public final class NumberNormalizer {

    /**
     * The standard latin dialpad.
     */
    public static final DialpadMap SMART_DIAL_MAP = new DialpadMap();

    private NumberNormalizer() {
    }

    /**
     * Keeps only the characters the map treats as dialpad digits. For example "+1 (800) 555-0199"
     * gives "18005550199".
     */
    public static String normalizeNumber(String number, DialpadMap map) {
        if (number == null) {
            return "";
        }
        final StringBuilder digits = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            final char c = number.charAt(i);
            if (map.isDialpadDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Turns each letter of the text into its dialpad key and keeps digits; everything else is
     * dropped. For example "Ann-Marie" gives "26662743".
     */
    public static String toDialpadDigits(String text, DialpadMap map) {
        if (text == null) {
            return "";
        }
        final StringBuilder digits = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char key = map.getDialpadKey(text.charAt(i));
            if (key != 0) {
                digits.append(key);
            }
        }
        return digits.toString();
    }

    /**
     * Letter to key assignment of a dialpad.
     */
    public static class DialpadMap {

        private static final String[] KEY_LETTERS = {
                "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
        };

        public boolean isDialpadDigit(char c) {
            return c >= '0' && c <= '9';
        }

        /**
         * The key of a letter or digit ('a' and 'B' give '2', '7' gives '7'), or 0 for any other
         * character.
         */
        public char getDialpadKey(char c) {
            if (isDialpadDigit(c)) {
                return c;
            }
            final char lower = Character.toLowerCase(c);
            for (int key = 2; key < KEY_LETTERS.length; key++) {
                if (KEY_LETTERS[key].indexOf(lower) >= 0) {
                    return (char) ('0' + key);
                }
            }
            return 0;
        }
    }
}
