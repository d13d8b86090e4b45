/*
 * Has a private static instance field, initially null, and a private constructor.
 */
package valnorel;

public class InstanceHolder {
    private static InstanceHolder instance = null;

    private InstanceHolder() {
    }
}
