/*
 * Declares a public class with no members beyond the default constructor.
 */
package valnorel;

public class EmptyHelper {
}
