package valnorel;

/**
 * Stand-in for the result of a Google Play billing request (the Play billing service is not
 * available here): a response code, 0 meaning success, and a message saying what happened.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // An empty message is replaced by the meaning of the response code.
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.describeResponse(response);
        } else {
            this.message = message + " (response: " + BillingHelper.describeResponse(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
