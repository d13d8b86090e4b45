package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

import java.util.Map;

public class ProvisioningErrorDialog extends BaseDialogFragment {
    private Map<Integer, Map<String, String>> errors;

    public ProvisioningErrorDialog(Map<Integer, Map<String, String>> errors) {
        this.errors = errors;

        tag = "ProvisioningErrorDialogController";
    }

    @Override
    public int getLayoutId() {
        return R.layout.provisioning_error_dialog_layout;
    }

    @Override
    public DialogHelper createHelper(Context context) {
        // The errors map goes to the helper, which fills the dialog content from it.
        return new ProvisioningErrorDialogHelper(context, errors);
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        // Acknowledging the errors closes the owner activity.
        dialog.getOwnerActivity().finish();
    }
}
