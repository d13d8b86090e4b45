/*
 * Callback receiving an integer identifier and an untyped value for each event.
 */
package valnorel;

public interface ValueListener {
    void onEvent(int identifier, Object value);
}
