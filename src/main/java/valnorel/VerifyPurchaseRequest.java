/*
 * Verifies a purchase by posting its order id and the app package name, along with the common
 * parameters, to the verify endpoint.
 */
package valnorel;

import java.util.HashMap;
import java.util.Map;

public class VerifyPurchaseRequest extends PurchaseRequest {
  public VerifyPurchaseRequest(Purchase purchase) {
    super(purchase);
  }

  @Override
  public String getUrl() {
    return "https://billing.example/in_app_purchase_verify.php";
  }

  @Override
  public Map<String, String> getExtraParams() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("order_id", purchase.getOrderId());
    params.put("package_name", DeviceInfo.getPackageName());

    return params;
  }
}
