package valnorel;

/**
 * Text search helpers for highlighting what the user typed.
 */
public final class SearchUtils {

    private SearchUtils() {
    }

    /**
     * Index of the first word in text that starts with prefix, ignoring case; -1 when no word
     * does. A word starts at the beginning of text or after a character that is not a letter or
     * digit, so "ann" is found in "Jo-Ann Smith" at 3 but not inside "Joanna". An empty prefix
     * matches at 0.
     */
    public static int indexOf(CharSequence text, String prefix) {
        final int textLength = text.length();
        final int prefixLength = prefix.length();
        if (prefixLength == 0) {
            return 0;
        }

        int i = 0;
        while (i + prefixLength <= textLength) {
            // Skip the separators before the next word.
            while (i < textLength && !Character.isLetterOrDigit(text.charAt(i))) {
                i++;
            }
            if (i + prefixLength > textLength) {
                break;
            }
            if (startsWithIgnoreCase(text, i, prefix)) {
                return i;
            }
            // Skip the rest of this word.
            while (i < textLength && Character.isLetterOrDigit(text.charAt(i))) {
                i++;
            }
        }
        return -1;
    }

    private static boolean startsWithIgnoreCase(CharSequence text, int start, String prefix) {
        for (int j = 0; j < prefix.length(); j++) {
            char a = text.charAt(start + j);
            char b = prefix.charAt(j);
            if (a != b && Character.toUpperCase(a) != Character.toUpperCase(b)
                    && Character.toLowerCase(a) != Character.toLowerCase(b)) {
                return false;
            }
        }
        return true;
    }
}
