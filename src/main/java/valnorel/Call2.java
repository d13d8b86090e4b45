package valnorel;

import java.io.IOException;

/**
 * One request of an HttpClient. enqueue runs it on a thread of its own and reports the outcome to
 * the callback on that thread.
 */
public class Call2 {

    private final HttpClient client;
    private final HttpRequest request;

    public Call2(HttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * onFailure is called when no answer could be had; otherwise onResponse gets the answer,
     * whatever its status. An IOException thrown by onResponse is only logged.
     */
    public void enqueue(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response2 response;
                try {
                    response = client.execute(request);
                } catch (IOException e) {
                    callback.onFailure(Call2.this, e);
                    return;
                }
                try {
                    callback.onResponse(Call2.this, response);
                } catch (IOException e) {
                    Log2.log("Call2", "Reading the response failed: " + e);
                }
            }
        }, "HttpClient call").start();
    }
}
