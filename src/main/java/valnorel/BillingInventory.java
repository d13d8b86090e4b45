package valnorel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds purchases and SKU details, each keyed by product id.
 */
public class BillingInventory {
  Map<String, Purchase> purchases;
  Map<String, SkuDetails> skuDetails;

  BillingInventory() {
    purchases = new HashMap<>();
    skuDetails = new HashMap<>();
  }

  public SkuDetails getSkuDetails(String productId) {
    return skuDetails.get(productId);
  }

  public List<Purchase> getPurchases() {
    // Returns a new list, so callers can change it without touching the stored purchases.
    return new ArrayList<>(purchases.values());
  }

  /**
   * Test purchases: those of Google's reserved test products (ids starting with "android.test.")
   * and those that carry no order id.
   */
  public List<Purchase> getTestProducts() {
    List<Purchase> tests = new ArrayList<>();
    for (Purchase p : purchases.values()) {
      if (p.getProductId().startsWith("android.test.") || p.getOrderId() == null
          || p.getOrderId().isEmpty()) {
        tests.add(p);
      }
    }
    return tests;
  }

  // The helper method to get the products by itemType
  List<String> getProductIdsByType(String itemType) {
    // Returns an empty list when no purchase matches the item type.
    List<String> ids = new ArrayList<>();
    for (Purchase p : purchases.values()) {
      if(p.getItemType().equals(itemType)) {
        ids.add(p.getProductId());
      }
    }
    return ids;
  }

  void addSkuDetails(SkuDetails details) {
    this.skuDetails.put(details.getProductId(), details);
  }

  void addPurchase(Purchase purchase) {
    // A later purchase with the same product id replaces the earlier one.
    this.purchases.put(purchase.getProductId(), purchase);
  }
}
