package valnorel;

public class DeveloperPayloadRequest extends RequestBase {
  @Override
  public void send(final ResultCallback callback) {
    JsonRequest<DeveloperPayload> request = new JsonRequest<DeveloperPayload>("https://billing.example/in_app_get_developer_payload.php",
        DeveloperPayload.class, new RequestCallbacks.Listener<DeveloperPayload>() {
      @Override
      public void onResponse(DeveloperPayload developerPayload) {
        // Passed to the callback unchanged.
        String payload = developerPayload.getPayload();
        callback.onSuccess(payload);
      }
    }, new RequestCallbacks.ErrorListener() {
      @Override
      public void onErrorResponse(RequestException e) {
        // Every failure is reported with this one message; retries come only from the retry
        // policy.
        callback.onError("Connection error");
      }
    });
    request.setRetryPolicy(new RetryPolicy());
    enqueue(request);
  }
}
