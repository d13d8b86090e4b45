/*
 * Empty implementation of the member-less Purchasable interface.
 */
package valnorel;

public class PlaceholderPurchasable implements Purchasable {
}
