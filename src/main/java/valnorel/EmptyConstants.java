/*
 * Declares a final class with no fields, methods or constructors.
 */
package valnorel;

public final class EmptyConstants {
}
