/*
 * Declares a public class that has no fields or methods.
 */
package valnorel;

public class EmptyModel {
}
