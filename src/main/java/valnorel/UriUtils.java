package valnorel;

import android.net.Uri;

public class UriUtils {
    private UriUtils(){}
    /**
     * Compare two {@link Uri} objects.
     */
    public static boolean uriEquals(Uri one, Uri other) {
        if (one == null && other == null) {
            return true;
        }
        if (one == null || other == null) {
            return false;
        }
        return one.equals(other);
    }

    /**
     * Helper method for parsing a String to Uri
     * Returns null if argument is null
     */
    public static Uri parseUri(String uriString) {
        return uriString == null ? null : Uri.parse(uriString);
    }

    /**
     * Helper method for converting Uri to String
     * Returns null if argument is null
     */
    public static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    /**
     * @return true if the {@link Uri#getLastPathSegment()} equals with "encoded"
     */
    public static boolean isEncodedPath(Uri uri) {
        if (uri != null) {
            String segment = uri.getLastPathSegment();
            if (segment != null && segment.equals("encoded")) {
                return true;
            }
        }
        return false;
    }
}
