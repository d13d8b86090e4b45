package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Asks to confirm leaving a screen: the positive button closes the owner activity without a
 * result, the negative one only closes the dialog. The texts come from {@link #builder()}.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    public ConfirmDialogFragment() {
        tag = "ConfirmDialogFragment";
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        Activity activity = dialog.getOwnerActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
