/*
 * Lazily created, process-wide map from SKU to store details. InventoryListener fills it, and
 * Product's constructor queries it. Putting the same SKU again replaces its details.
 */
package valnorel;

import java.util.HashMap;
import java.util.Map;

public class ProductDetailsStore {
    private static ProductDetailsStore instance;

    private Map<String, ProductDetails> productDetails = new HashMap<String, ProductDetails>();

    private ProductDetailsStore() {
    }

    public void putDetails(String sku, ProductDetails details) {
        productDetails.put(sku, details);
    }

    /**
     * True once details were put under this exact SKU; a tier SKU and its base SKU are separate
     * keys.
     */
    public boolean contains(String sku) {
        return productDetails.containsKey(sku);
    }

    public static ProductDetailsStore getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ProductDetailsStore();
    }
}
