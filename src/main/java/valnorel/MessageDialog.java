package valnorel;

import android.content.Context;

/**
 * A dialog with a title, a message and an OK button, such as the call-quality notices shown on
 * the main screen.
 */
public class MessageDialog extends BaseDialogFragment {

    public MessageDialog() {
        tag = "MessageDialogFragment";
    }

    /**
     * Sets the texts shown; call before show.
     */
    public void setContent(Context context, String title, String message) {
        builder().setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(android.R.string.ok));
    }

    /**
     * Whether back and a touch outside close the dialog; the OK button always does.
     */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }
}
