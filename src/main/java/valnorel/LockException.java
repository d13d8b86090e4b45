/*
 * Checked exception with no added state or message.
 */
package valnorel;

public class LockException extends Exception {
}
