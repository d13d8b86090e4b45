/*
 * Declares an empty abstract class with no fields or methods.
 */
package valnorel;

public abstract class AbstractBase {}
