package valnorel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * An XmlRequest sent again after the user answered HttpsCertAcceptDialog. The TLS error is not
 * put to the user a second time: if the handshake still fails (the certificate was declined, or
 * fails for another reason), the listener gets a CancelledRequestException.
 */
public class HttpsRequest<T> extends XmlRequest<T> {

    public HttpsRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {
        super(url, clazz, listener, errorListener);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (shouldRetry(error)) {
            super.deliverError(new CancelledRequestException(error.getMessage()));
        } else {
            super.deliverError(error);
        }
    }
}
