/*
 * Shows provisioning errors, an integer key mapped to a string map, through
 * ProvisioningErrorDialogHelper. The positive button finishes the owner activity. The map is saved
 * in the instance state and restored in onCreate, so a dialog recreated through the no-argument
 * constructor still has its errors.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.voxsun.www.R;

import java.io.Serializable;
import java.util.Map;

public class ProvisioningErrorDialog extends BaseDialogFragment {
    private Map<Integer, Map<String, String>> errors;

    /**
     * Needed by the framework to recreate the dialog; onCreate restores the errors.
     */
    public ProvisioningErrorDialog() {
        tag = "ProvisioningErrorDialogController";
    }

    public ProvisioningErrorDialog(Map<Integer, Map<String, String>> errors) {
        this.errors = errors;

        tag = "ProvisioningErrorDialogController";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The key must match the one in onSaveInstanceState. On first creation
            // savedInstanceState is null, so the map from the constructor is kept.
            errors = (Map<Integer, Map<String, String>>) savedInstanceState.getSerializable("ProvisioningErrorDialog.errors");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The callers' maps are HashMaps.
        outState.putSerializable("ProvisioningErrorDialog.errors", (Serializable) errors);
    }

    @Override
    public int getLayoutId() {
        return R.layout.provisioning_error_dialog_layout;
    }

    @Override
    public DialogHelper createHelper(Context context) {
        // The helper receives whatever map this dialog holds at the time it is called.
        return new ProvisioningErrorDialogHelper(context, errors);
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        // Closes the whole screen, not just the dialog.
        dialog.getOwnerActivity().finish();
    }
}
