package valnorel;

/**
 * One HTTP request for {@link HttpClient}: a URL and, for a POST, its body (GET when there is
 * none). Made with {@link HttpRequestBuilder}.
 */
public class HttpRequest {
    private final String url;
    private final RequestBody body;

    private HttpRequest(String url, RequestBody body) {
        this.url = url;
        this.body = body;
    }

    public String url() {
        return url;
    }

    /**
     * The POST body, or null for a GET.
     */
    public RequestBody body() {
        return body;
    }

    public static class HttpRequestBuilder {
        private String url;
        private RequestBody body;

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder post(RequestBody body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(url, body);
        }
    }
}
