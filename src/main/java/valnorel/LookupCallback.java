package valnorel;

/**
 * Receives the answer of a LookupRequest on the main thread.
 */
public interface LookupCallback {
    /**
     * The last number called, or an empty string when there is none.
     */
    void onResult(String number);
}
