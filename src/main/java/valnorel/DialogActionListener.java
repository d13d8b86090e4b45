package valnorel;

/**
 * Told which way a confirmation dialog was answered; the dialog's tag says which one it was.
 */
public interface DialogActionListener {
    void onDialogConfirmed(String tag);

    void onDialogDismissed(String tag);
}
