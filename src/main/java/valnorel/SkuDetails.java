/*
 * Parses the JSON text of a product listing into final fields and keeps the raw text for toString.
 * The itemType passed in is stored apart from the "type" value read from the JSON. Malformed JSON
 * throws JSONException, while a missing key yields an empty string or 0.
 */
package valnorel;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final String itemType;
  private final String productId;
  private final String type;
  private final String price;
  private final long priceAmountMicros;
  private final String priceCurrencyCode;
  private final String title;
  private final String description;
  private final String originalJson;

  public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
    this.itemType = itemType;

    originalJson = jsonSkuDetails;
    JSONObject o = new JSONObject(originalJson);
    productId = o.optString("productId");
    type = o.optString("type");
    price = o.optString("price");
    // The price in millionths of the currency unit, e.g. 1990000 for 1.99; it is 0 when the key is
    // absent.
    priceAmountMicros = o.optLong("price_amount_micros");
    priceCurrencyCode = o.optString("price_currency_code");
    title = o.optString("title");
    description = o.optString("description");
  }

  public String getProductId() {
    return productId;
  }

  public String getPrice() {
    return price;
  }

  public long getPriceAmountMicros() {
    return  priceAmountMicros;
  }

  public String getPriceCurrencyCode() {
    return  priceCurrencyCode;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return "SkuDetails:" + originalJson;
  }
}
