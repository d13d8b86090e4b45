package valnorel;

import java.io.IOException;

/**
 * Blocking form POSTs over HttpURLConnection (crash-report forwarding). Call it off the main
 * thread.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * Posts the url-encoded form to url and returns the server's answer, whatever its status.
     */
    public static Response2 post(String url, RequestForm form) throws IOException {
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .post(form)
                .build();
        return new HttpClient().execute(request);
    }
}
