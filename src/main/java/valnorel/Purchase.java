/*
 * Parses the JSON text of an in-app purchase into fields, and keeps the raw text and the
 * separately supplied signature unchanged for later use. Malformed JSON makes the constructor
 * throw JSONException.
 */
package valnorel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an In-app billing purchase.
 */
public class Purchase {
  String itemType;
  String orderId;
  String mPackageName;
  String productId;
  long purchaseTime;
  int purchaseState;
  String developerPayload;
  String token;
  String originalJson;
  String signature;
  boolean autoRenewing;

  public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
    this.itemType = itemType;
    originalJson = jsonPurchaseInfo;
    JSONObject o = new JSONObject(originalJson);
    // optString returns an empty string for a missing key, so an absent orderId becomes "" and not
    // null, which BillingInventory's test-purchase check accepts as well.
    orderId = o.optString("orderId");
    mPackageName = o.optString("packageName");
    productId = o.optString("productId");
    purchaseTime = o.optLong("purchaseTime");
    purchaseState = o.optInt("purchaseState");
    developerPayload = o.optString("developerPayload");
    // Uses "token" when it is present, falls back to "purchaseToken" otherwise, and becomes an
    // empty string if neither key exists.
    token = o.optString("token", o.optString("purchaseToken"));
    autoRenewing = o.optBoolean("autoRenewing");
    this.signature = signature;
  }

  public String getItemType() {
    return itemType;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getProductId() {
    return productId;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public String getToken() {
    return token;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  @Override
  public String toString() {
    return "PurchaseInfo(type:" + itemType + "):" + originalJson;
  }
}
