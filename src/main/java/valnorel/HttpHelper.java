package valnorel;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking POSTs over OkHttp (crash-report forwarding). Call it off the main thread.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * Posts the body (a FormBody for a url-encoded form) to url and returns the server's answer,
     * whatever its status; its body stays open until it is read or closed.
     */
    public static Response post(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        return new OkHttpClient().newCall(request).execute();
    }
}
