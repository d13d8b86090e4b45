/*
 * Posts a purchase report to the billing server as form parameters. The common device and payload
 * fields are merged with the subclass's extra parameters and URL. A reply counts only if its nonce
 * is known, and the nonce is then removed. On a connection error the callback gets an error, and a
 * new thread resends the whole request ten minutes later.
 */
package valnorel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public abstract class PurchaseRequest extends RequestBase {
  protected Purchase purchase;

  public PurchaseRequest(Purchase purchase) {
    this.purchase = purchase;
  }

  @Override
  public void send(final ResultCallback callback) {
    final Map<String, String> params = new HashMap<String, String>();
    params.put("google_account", DeviceInfo.getAccounts());
    params.put("device_id_new", DeviceInfo.getDeviceId());
    params.put("manufacturer", DeviceInfo.getManufacturer());
    params.put("model", DeviceInfo.getModel());
    params.put("version_name", DeviceInfo.getVersionName());
    params.put("version_code", DeviceInfo.getVersionCode());
    params.put("payload", purchase.getDeveloperPayload());
    params.put("v3", "true");
    params.put("nonce", DeviceInfo.getNonce());
    // Added last, so a subclass value replaces a common one under the same key.
    params.putAll(getExtraParams());

    // Method 1 is a POST request.
    XmlRequest<PurchaseResponse> request = new XmlRequest<PurchaseResponse>(
        1, getUrl(), PurchaseResponse.class, new Response.Listener<PurchaseResponse>() {
      @Override
      public void onResponse(PurchaseResponse response) {
        long nonce = Long.valueOf(response.getNonce());
        if (NonceStore.isNonceKnown(nonce)) {
          String message = response.getMessage();
          // Only the exact message "OK" counts as success; any other text goes to onError.
          if (message.equals("OK"))
            callback.onSuccess(message);
          else
            callback.onError(message);

          // Removed after either outcome, so a repeated reply carrying the same nonce ends in
          // "Wrong nonce".
          NonceStore.removeNonce(nonce);
        } else {
          callback.onError("Wrong nonce");
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError e) {
        callback.onError("Connection error");

        // Waits 600000 ms, then calls send again, which rebuilds the parameters; the same callback
        // can therefore be called again after this error.
        new Thread() {
          @Override
          public void run() {
            try {
              Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException ignored) {
            }

            PurchaseRequest.this.send(callback);
          }
        }.start();
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        return params;
      }
    };
    request.setRetryPolicy(new RetryPolicy());
    enqueue(request);
  }

  public abstract Map<String, String> getExtraParams();
  public abstract String getUrl();
}
