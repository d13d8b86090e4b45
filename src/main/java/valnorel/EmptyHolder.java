/*
 * Empty class with no fields or methods.
 */
package valnorel;

public class EmptyHolder {
}
