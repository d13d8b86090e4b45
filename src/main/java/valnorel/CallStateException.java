/*
 * Checked exception for call-state errors, with an optional message.
 */
package valnorel;

public class CallStateException extends Exception {
    public CallStateException() {
        super();
    }

    public CallStateException(String description) {
        super(description);
    }
}
