package valnorel;

import java.io.IOException;

/**
 * The outcome of a call enqueued on {@link HttpClient}, called on the call's own thread: any
 * answer from the server, whatever its status, or the I/O failure that prevented one.
 */
public interface Callback {
    void onFailure(Call2 call, IOException e);

    void onResponse(Call2 call, Response2 response) throws IOException;
}
