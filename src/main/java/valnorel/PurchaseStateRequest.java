/*
 * Reports a purchase state change by posting the purchase's original JSON and signature, along
 * with the common parameters, to the state-change endpoint.
 */
package valnorel;

import java.util.HashMap;
import java.util.Map;

public class PurchaseStateRequest extends PurchaseRequest {
  public PurchaseStateRequest(Purchase purchase) {
    super(purchase);
  }

  @Override
  public String getUrl() {
    return "https://billing.example/in_app_purchase_state_changed.php";
  }

  @Override
  public Map<String, String> getExtraParams() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("signed_data", purchase.getOriginalJson());
    params.put("signature", purchase.getSignature());

    return params;
  }
}
