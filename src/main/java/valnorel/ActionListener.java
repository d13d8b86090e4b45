/*
 * Callback with a single no-argument method that is run when an action happens.
 */
package valnorel;

public interface ActionListener {

    public void onAction();

}
