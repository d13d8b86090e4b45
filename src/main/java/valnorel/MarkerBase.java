/*
 * Class with no members of its own.
 */
package valnorel;

public class MarkerBase {
}
