/*
 * Builds a yes/no dialog from string resources and forwards each button to the
 * DialogActionListener along with the tag, so one listener shared by several dialogs can tell
 * which was answered.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

/**
 * Asks whether to register anonymously, as the username was left empty. Yes confirms and no
 * dismisses, both under the tag "AnonymousRegistrationDialogFragment".
 */
public class EmptyUsernameDialog extends BaseDialogFragment {
    private final DialogActionListener listener;

    /**
     * Both button handlers call the listener directly, so a non-null listener must be given.
     */
    public EmptyUsernameDialog(Context context, DialogActionListener listener) {
        this.listener = listener;
        tag = "AnonymousRegistrationDialogFragment";
        builder()
                .setMessage(context.getString(R.string.empty_username_dialog_message))
                .setPositiveButton(context.getString(R.string.yes))
                .setNegativeButton(context.getString(R.string.plain_no));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        // The superclass handler runs before the listener hears the answer.
        super.onPositiveButton(view, dialog);
        listener.onDialogConfirmed(tag);
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        listener.onDialogDismissed(tag);
    }
}
