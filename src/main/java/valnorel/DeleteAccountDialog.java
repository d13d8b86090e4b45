/*
 * Confirms deletion of an account. On confirmation it first stops the account if registration info
 * exists for it, then removes it from the account database.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class DeleteAccountDialog extends BaseDialogFragment implements DialogHelper.DialogButtonListener {
    private AccountConfig account;
    private AccountRegistry accountManager;
    private AccountDatabase registry;
    private ValnorelApp app;

    public DeleteAccountDialog(
            AccountConfig account,
            AccountRegistry accountManager,
            ValnorelApp app,
            AccountDatabase registry,
            Context context) {
        this.account = account;
        this.accountManager = accountManager;
        this.app = app;
        this.registry = registry;

        tag = "DeleteAccountFragment";

        builder()
                .setTitle(context.getString(R.string.delete_account_prompt))
                .setNegativeButton(context.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        // A null result means there is no registration info, so the stop step is skipped but the
        // account is still deleted.
        RegisteredUser user = accountManager.findInfoByAccountId(account.getAccountId());

        if (user != null) {
            if (user.hasEntryIn(accountManager)) {
                // The toast only warns; stopping and deletion go ahead even with an active call.
                ToastUtils.showAppToast(R.string.toast_account_has_active_call);
            }

            app.wrapper.stopAccount(account, true, true, false);
        }

        // Runs whether or not registration info was found.
        registry.deleteAccount(account);
    }
}
