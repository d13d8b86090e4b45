/*
 * Mutable holder for one int whose public field starts at 1.
 */
package valnorel;

public class IntHolder {
    public int value = 1;
}
