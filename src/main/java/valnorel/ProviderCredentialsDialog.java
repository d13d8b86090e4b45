/*
 * Collects a username and password in a custom layout built by CredentialsDialogHelper,
 * pre-filling a known username. The positive button passes both texts to the listener. Cancel and
 * Back both call onCredentialsCancelled, which is a no-op unless the caller overrides it.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.voxsun.www.R;

public class ProviderCredentialsDialog extends BaseDialogFragment {
    public interface CredentialsListener {
        void onCredentialsEntered(String username, String password);

        /** Cancel or Back closed the dialog without credentials. */
        default void onCredentialsCancelled() {
        }
    }

    private String username;
    private CredentialsListener listener;

    public ProviderCredentialsDialog(CredentialsListener listener, String username) {
        this.username = username;
        this.listener = listener;
        tag = "ProviderCredentialsDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.username_and_password_edit_texts;
    }

    @Override
    public DialogHelper createHelper(Context context) {
        return new CredentialsDialogHelper(context);
    }

    @Override
    public void onViewCreated(View view) {
        // The base setup runs before the field is filled.
        super.onViewCreated(view);
        EditText usernameEditText = (EditText) view.findViewById(R.id.username);

        // A null username leaves the field empty for the user to type.
        if (username != null) {
            usernameEditText.setText(username);
        }
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        EditText passwordEditText = (EditText) view.findViewById(R.id.password);
        EditText usernameEditText = (EditText) view.findViewById(R.id.username);

        // The texts are passed on exactly as typed, possibly empty; no validation happens here.
        listener.onCredentialsEntered(
                usernameEditText.getText().toString(),
                passwordEditText.getText().toString()
        );
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        listener.onCredentialsCancelled();
    }

    /**
     * Covers Back and similar dismissals, which do not go through onNegativeButton.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCredentialsCancelled();
    }
}
