/*
 * Declares an empty class with no fields or methods.
 */
package valnorel;

public class PlaceholderHolder {  }
