package valnorel;

import com.android.volley.VolleyError;

/**
 * A request that was given up: the user declined the server's certificate, so the retried
 * request is not prompted for again. It carries the last error's message but no cause, so
 * XmlRequest.shouldRetry never asks again for it.
 */
public class CancelledRequestException extends VolleyError {

    public CancelledRequestException(String message) {
        super(message);
    }
}
