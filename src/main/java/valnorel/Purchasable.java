/*
 * Marker interface with no methods.
 */
package valnorel;

public interface Purchasable {
}
