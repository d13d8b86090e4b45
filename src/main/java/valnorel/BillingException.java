/*
 * Checked exception carrying a BillingResult; every constructor funnels into the (result, cause)
 * one, so the exception message is the result's message and getResponse returns that result.
 */
package valnorel;

public class BillingException extends Exception {
    BillingResult response;

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingException(BillingResult r) {
        this(r, null);
    }

    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.response = r;
    }

    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getResponse() {
        return response;
    }

}
