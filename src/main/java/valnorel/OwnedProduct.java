/*
 * XML element holding one owned product's optional sku, which OwnedProductsVerifier resolves and
 * unlocks.
 */
package valnorel;

import org.simpleframework.xml.Element;

@Element(name = "v2_product")
public class OwnedProduct {
    @Element(name = "sku", required = false)
    private String sku;

    public String getSku() {
        return sku;
    }
}
