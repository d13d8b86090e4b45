/*
 * Searches text for a needle at word starts and reports the line that holds the match.
 * findMatchedLine calls indexOfIgnoreCase, which tries each word start in turn, stepping with
 * skipWord, then widens the match to its surrounding newlines. trimToAlnum and containsLetter are
 * standalone helpers.
 */
package valnorel;

public class TextSearch {
    
    /**
     * startIndex stays -1 and line stays null when nothing matched.
     */
    public static class MatchedLine {
        public String line;
        public int startIndex = -1;
        
        @Override
        public String toString() {
            return "MatchedLine{" +
                    "line='" + line + '\'' +
                    ", startIndex=" + startIndex +
                    '}';
        }
    }

    /**
     * Drops leading and trailing code points that are not letters or digits, so "  (abc)! " gives
     * "abc". A string with none of them, or an empty one, gives "".
     */
    public static String trimToAlnum(String s) {
        int len = s.length();
        int st = 0;
        int codePoint;
        while (st < len) {
            codePoint = s.codePointAt(st);
            if (Character.isLetterOrDigit(codePoint)) {
                break;
            }
            st += Character.charCount(codePoint);
        }
        if (st == s.length()) {
            return "";
        }
        int en = len - 1;
        while (en > -1) {
            if (Character.isLowSurrogate(s.charAt(en))) {
                en--;
            }
            codePoint = s.codePointAt(en);
            if (Character.isLetterOrDigit(codePoint)) {
                break;
            }
            en--;
        }
        en++;
        return s.substring(st, en);
    }

    /**
     * For haystack "foo\nbar baz\nqux" and needle "baz", the match is at 8 and the line runs from
     * 4 to 11. line is therefore "bar baz" and startIndex is 4.
     */
    public static MatchedLine findMatchedLine(String haystack, String needle) {
        MatchedLine matchedLine = new MatchedLine();
        
        int index = indexOfIgnoreCase(haystack, needle);
        if (index == -1) {
            return matchedLine;
        }
        
        // Starts one before the match and walks back to the previous newline or to -1, so
        // lineStart + 1 is the line's first index.
        int lineStart = index - 1;
        while (lineStart > -1 && haystack.charAt(lineStart) != '\n') {
            lineStart--;
        }
        
        int lineEnd = index + 1;
        while (lineEnd < haystack.length() && haystack.charAt(lineEnd) != '\n') {
            lineEnd++;
        }
        
        matchedLine.line = haystack.substring(lineStart + 1, lineEnd);
        matchedLine.startIndex = index - (lineStart + 1);
        return matchedLine;
    }

    // Looks for the needle at word starts, comparing the lower-cased haystack with the needle as given
    static int indexOfIgnoreCase(String haystack, String needle) {
        // An empty needle matches at 0 in any non-empty haystack; an empty haystack never matches.
        if (haystack.length() < needle.length())
            return -1;
        // Sized by chars, which is at least the number of code points; len counts the code points
        // actually stored.
        int[] needleCodePoints = new int[needle.length()];
        int len = 0;
        int needleCodePoint;
        for (int i = 0; i < needle.length(); i += Character.charCount(needleCodePoint)) {
            needleCodePoint = needleCodePoints[len] = Character.codePointAt(needle, i);
            len++;
        }
        // Index 0 is tried first even when it holds a separator. A match may run past the end of
        // the word it starts in, so needle "a b" matches "a b".
        for (int i = 0; i < haystack.length(); i = skipWord(haystack, i)) {
            int c = 0;
            int lowerCodePoint;
            for (int j = i; j < haystack.length() && c < len; j += Character.charCount(lowerCodePoint)) {
                lowerCodePoint = Character.toLowerCase(haystack.codePointAt(j));
                if (lowerCodePoint != needleCodePoints[c]) {
                    break;
                }
                c++;
            }
            if (c == len) {
                return i;
            }
        }
        return -1;
    }

    // Moves past the current word and the separators after it
    static int skipWord(String s, int i) {
        int codePoint = 0;
        while (i <= s.length()) {
            if (i == s.length()) {
                return i;
            }
            codePoint = s.codePointAt(i);
            if (!Character.isLetterOrDigit(codePoint)) {
                break;
            }
            i += Character.charCount(codePoint);
        }
        // Skips the separators after the word, stopping at the next word start or at the end;
        // skipWord("ab, cd", 0) is 4.
        while (i <= s.length() && i != s.length()) {
            codePoint = s.codePointAt(i);
            if (Character.isLetterOrDigit(codePoint)) {
                break;
            }
            i += Character.charCount(codePoint);
        }
        return i;
    }

    /**
     * Checks each char with isLetter, so digits alone, as in "123", give false.
     */
    public static boolean containsLetter(String s) {
        boolean hasLetter = false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                hasLetter = true;
                break;
            }
        }
        return hasLetter;
    }
}
