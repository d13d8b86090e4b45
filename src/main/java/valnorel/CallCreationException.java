/*
 * Checked throwable with no fields or messages of its own.
 */
package valnorel;

public class CallCreationException extends Throwable {
}
