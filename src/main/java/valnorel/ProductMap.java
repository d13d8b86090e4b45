package valnorel;

import java.util.LinkedHashMap;

/**
 * Keyed by product name, in ProductId declaration order. Filled from the constructor, so
 * getProductMask runs before subclass fields are set.
 */
public abstract class ProductMap extends LinkedHashMap<String, Product> {
    public ProductMap() {
        initProducts();
    }

    private void initProducts() {
        final int availableProducts = getProductMask();
        for (ProductId productId : ProductId.values()) {
            // Bit test. For example, mask 0x0005 keeps G729 (0x0001) and VALNOREL_GOLD (0x0004) but
            // not H264 (0x0002).
            if ((productId.getId() & availableProducts) != 0) {
                this.put(productId.getName(), productId.createProduct());
            }
        }
    }

    protected abstract int getProductMask();
}
