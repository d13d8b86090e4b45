/*
 * Adapts a DialogConfirmCallback to ActionListener, so onAction calls the callback's onConfirm.
 */
package valnorel;

public class DialogCallbackAdapter implements ActionListener {

    private PreferenceDescription.DialogConfirmCallback callback;

    public DialogCallbackAdapter(PreferenceDescription.DialogConfirmCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAction() {
        callback.onConfirm();
    }

}
