/*
 * Provides one static helper that always returns null; a private constructor prevents instances.
 */
package valnorel;

public class EmptyUtils {
    private EmptyUtils() {
    }

    public static String getDefaultValue() {
        return null;
    }
}
