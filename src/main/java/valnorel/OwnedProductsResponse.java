/*
 * XML reply of the owned products check: a required nonce, parsed as a long by
 * OwnedProductsVerifier, and an optional product list that is null when absent. Unknown elements
 * are ignored because strict is false.
 */
package valnorel;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "v2_owned_products", strict = false)
public class OwnedProductsResponse {
    @Element(name = "nonce", required = true)
    private String nonce;

    @ElementList(name = "v2_products", required = false)
    private List<OwnedProduct> products;

    public String getNonce() {
        return nonce;
    }

    public List<OwnedProduct> getProducts() {
        return products;
    }
}
