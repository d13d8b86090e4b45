/*
 * Plain holder for a SKU's store title, description, price text, price in micros and currency
 * code.
 */
package valnorel;

public class ProductDetails {
    public String description;
    public String price;
    public long amountMicros;
    public String currency;
    public String title;
}
