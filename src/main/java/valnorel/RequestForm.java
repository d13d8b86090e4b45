package valnorel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * A url-encoded form body ({@code name=value&...}, UTF-8), made with {@link Builder}.
 */
public class RequestForm extends RequestBody {

    private RequestForm(String encoded) {
        super("application/x-www-form-urlencoded", encoded.getBytes(Charset.forName("UTF-8")));
    }

    public static class Builder {
        private final StringBuilder encoded = new StringBuilder();

        /**
         * Adds one field; name and value are url-encoded, a null value is sent empty.
         */
        public Builder add(String name, String value) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(encode(name)).append('=').append(encode(value));
            return this;
        }

        public RequestForm build() {
            return new RequestForm(encoded.toString());
        }

        private static String encode(String text) {
            try {
                return URLEncoder.encode(text != null ? text : "", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
