package valnorel;

/**
 * Utility class with useful methods for handling preconditions.
 */
public final class Preconditions {

    private Preconditions() {
        // prevent from instantiation
    }

    /**
     * Ensures that the given reference is not null.
     *
     * @param reference the specified reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference) {
        // The exception carries no message, so the stack trace is the only context.
        if (reference == null) {
            throw new NullPointerException();
        }

        return reference;
    }

    /**
     * Tests if an expression is true, checking if the passed flag is true.
     *
     * @param expression flag to be checked
     * @throws IllegalStateException if the flag is false
     */
    public static void checkState(boolean expression) {
        // This exception also has no message. A false expression always throws, and a true one
        // does nothing.
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
