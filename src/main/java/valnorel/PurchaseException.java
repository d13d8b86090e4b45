package valnorel;

/**
 * Checked exception with no added state or message.
 */
public class PurchaseException extends Exception {
}
