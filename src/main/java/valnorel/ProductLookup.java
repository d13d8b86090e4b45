package valnorel;

public final class ProductLookup {
    /**
     * Returns the first product, in map order, whose key is a prefix of the SKU; for example
     * "valnorel_gold_10" gives valnorel_gold. Null or unmatched SKUs throw IllegalArgumentException.
     */
    public static Product lookup(String sku, ProductMap products) {
        if (sku == null) {
            throw new IllegalArgumentException("Sku must not be null.");
        } else {

            for (String prodId : products.keySet()) {
                if (sku.startsWith(prodId)) {
                    return products.get(prodId);
                }
            }

            throw new IllegalArgumentException("Product with this sku does not exist. " + sku);
        }
    }
}
