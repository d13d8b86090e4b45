/*
 * Base for billing-server requests. Each subclass builds a Volley request in send and enqueues it
 * on the application's shared billing queue, and results come back to a ResultCallback as message
 * strings.
 */
package valnorel;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.valnorel.android.phone.ValnorelApp;

public abstract class RequestBase {
  protected RequestBase() {
  }

  public abstract void send(ResultCallback callback);

  protected void enqueue(Request request) {
    ValnorelApp.getInstance().billing.addRequest(request);
  }

  public class RetryPolicy extends DefaultRetryPolicy {
    public RetryPolicy() {
      // 2500 ms timeout, up to 30 retries; a multiplier of 1 keeps every attempt at 2500 ms.
      super(2500, 30, 1f);
    }
  }

  public interface ResultCallback {
    public void onSuccess(String message);
    public void onError(String message);
  }
}
