/*
 * Holds only an empty nested class, with no fields or methods.
 */
package valnorel;

public final class Placeholder {
  public static final class Holder {}
}
