/*
 * Locks every product in a map, which applies each feature's disabled state.
 */
package valnorel;

public final class ProductLocks {
    private ProductLocks() {
    }

    public static void lockAll(ProductMap products) {
        for (Product product : products.values()) {
            product.getLock().lock();
        }
    }
}
