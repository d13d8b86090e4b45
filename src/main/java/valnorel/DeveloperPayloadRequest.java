/*
 * Fetches the developer payload from the billing server as XML. On success it passes the payload
 * text to onSuccess, and on any Volley error it passes the fixed message "Connection error".
 */
package valnorel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class DeveloperPayloadRequest extends RequestBase {
  @Override
  public void send(final ResultCallback callback) {
    XmlRequest<DeveloperPayload> request = new XmlRequest<DeveloperPayload>("https://billing.example/in_app_get_developer_payload.php",
        DeveloperPayload.class, new Response.Listener<DeveloperPayload>() {
      @Override
      public void onResponse(DeveloperPayload developerPayload) {
        String payload = developerPayload.getPayload();
        callback.onSuccess(payload);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError e) {
        callback.onError("Connection error");
      }
    });
    // 2500 ms timeout per attempt, up to 30 retries, and a backoff multiplier of 1.
    request.setRetryPolicy(new RetryPolicy());
    enqueue(request);
  }
}
