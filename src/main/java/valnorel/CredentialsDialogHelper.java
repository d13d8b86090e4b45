package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.voxsun.www.R;

/**
 * Makes the dialog that asks for a username and password: the password is masked, the keyboard
 * opens with the dialog, and a touch outside does not throw the typed values away.
 */
public class CredentialsDialogHelper extends DialogHelper {

    public CredentialsDialogHelper(Context context) {
        super(context);
    }

    @Override
    protected void fillView(View view) {
        TextView password = (TextView) view.findViewById(R.id.password);
        if (password != null) {
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected void onDialogCreated(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
