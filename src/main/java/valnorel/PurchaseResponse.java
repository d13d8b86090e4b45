/*
 * XML reply carrying a required nonce and a required message; a reply missing either fails to
 * parse, while unknown elements are ignored.
 */
package valnorel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "purchase_response", strict = false)
public class PurchaseResponse {
    @Element(name = "nonce", required = true)
    private String nonce;

    @Element(name = "message", required = true)
    private String message;

    public String getNonce() {
        return nonce;
    }

    public String getMessage() {
        return message;
    }
}
