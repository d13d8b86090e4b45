/*
 * Tells the user there is no internet connection, with one acknowledge button that only closes the
 * dialog. The no-argument constructor sets only the tag and leaves the message and button unset.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

public class NoInternetConnectionDialog extends BaseDialogFragment {
    public NoInternetConnectionDialog() {
        tag = "NoInternetConnectionDialogFragment";
    }

    public NoInternetConnectionDialog(Context context) {
        tag = "NoInternetConnectionDialogFragment";
        builder()
                .setMessage(String.valueOf(context.getText(R.string.no_internet_connection_dialog_msg)))
                .setPositiveButton(String.valueOf(context.getText(R.string.no_internet_connection_dialog_positive_button)));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        // Adds nothing beyond the base handling.
        super.onPositiveButton(view, dialog);
    }
}
