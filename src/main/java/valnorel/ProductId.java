/*
 * Lists the sellable features, each with a single-bit id used in availability masks, a base SKU
 * and a factory for its Product. getProductSkus gives every SKU whose store details are fetched,
 * including the suffixed gold tiers.
 */
package valnorel;

import java.util.LinkedList;
import java.util.List;

public enum ProductId {
    /**
     * Each id is a distinct bit, so ProductMap can test it against an availability mask with a
     * bitwise and.
     */
    G729(0x0001, "codec_g729") {
        @Override
        public Product createProduct() {
            return new G729Product();
        }
    },
    H264(0x0002, "codec_h264") {
        @Override
        public Product createProduct() {
            return new H264Product();
        }
    },
    VALNOREL_GOLD(0x0004, "valnorel_gold") {
        @Override
        public Product createProduct() {
            return new ValnorelGoldProduct();
        }
    };

    private final int id;
    private final String name;

    ProductId(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Each call builds a new Product, and with it a new lock.
     */
    public abstract Product createProduct();

    public static List<String> getProductSkus() {
        List<String> skus = new LinkedList<String>();

        skus.add(G729.getName());
        skus.add(H264.getName());
        // Gold is sold in suffixed tiers. ProductLookup matches by prefix, so every tier resolves
        // to VALNOREL_GOLD.
        skus.add(VALNOREL_GOLD.getName() + "_2");
        skus.add(VALNOREL_GOLD.getName() + "_5");
        skus.add(VALNOREL_GOLD.getName() + "_10");
        skus.add(VALNOREL_GOLD.getName() + "_20");
        skus.add(VALNOREL_GOLD.getName() + "_50");
        // The base gold SKU is listed too, alongside its tiers.
        skus.add(VALNOREL_GOLD.getName());

        return skus;
    }
}
