package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.valnorel.android.ui.AccountsActivity;
import com.valnorel.android.ui.ProviderActivity;

/**
 * For a user who already has an account: the positive button opens the manual account form for
 * the mode (the account tab: 0 SIP, 1 IAX), the negative one the provider list. The caller sets
 * the texts.
 */
public class ChooseManualDialog extends BaseDialogFragment {
    private final int mode;

    public ChooseManualDialog(int mode) {
        this.mode = mode;
        tag = "ChooseManualDialogFragment";
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        AccountsActivity.startAddAccount(mode, dialog.getOwnerActivity());
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        Activity activity = dialog.getOwnerActivity();
        Intent intent = new Intent(activity, ProviderActivity.class);
        // The user has an account with a provider, so the provider screen offers its login.
        intent.putExtra("has_provider", true);
        activity.startActivity(intent);
    }
}
