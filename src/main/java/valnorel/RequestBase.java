package valnorel;

import com.valnorel.android.phone.ValnorelApp;

public abstract class RequestBase {
  protected RequestBase() {
  }

  public abstract void send(ResultCallback callback);

  protected void enqueue(BaseRequest request) {
    // Every billing request goes through the application's shared queue.
    ValnorelApp.getInstance().billing.add(request);
  }

  /**
   * An inner class, so it can only be created from a request instance.
   */
  public class RetryPolicy extends RetryPolicyBase {
    public RetryPolicy() {
      super(2500, 30, 1f);
    }
  }

  public interface ResultCallback {
    public void onSuccess(String message);
    public void onError(String message);
  }
}
