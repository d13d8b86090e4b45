package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

/**
 * Asks whether to log in without a password, as the password was left empty. Yes confirms and no
 * dismisses, both under the tag "AuthenticationWithoutPasswordDialogFragment".
 */
public class EmptyPasswordDialog extends BaseDialogFragment {
    private final DialogActionListener listener;

    public EmptyPasswordDialog(Context context, DialogActionListener listener) {
        this.listener = listener;
        tag = "AuthenticationWithoutPasswordDialogFragment";
        builder()
                .setMessage(context.getString(R.string.empty_password_dialog_message))
                .setPositiveButton(context.getString(R.string.yes))
                .setNegativeButton(context.getString(R.string.plain_no));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        listener.onDialogConfirmed(tag);
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        listener.onDialogDismissed(tag);
    }
}
