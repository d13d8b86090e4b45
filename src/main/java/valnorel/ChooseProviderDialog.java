/*
 * Asks whether the user already has a provider account and routes the answer to one of two places.
 * Yes opens a second dialog that offers manual configuration or a provider list. No launches the
 * provider activity directly. The mode passed to the constructor is kept only to be handed to that
 * second dialog, so both steps use the same setup mode.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.ProviderActivity;

public class ChooseProviderDialog extends BaseDialogFragment {
    private int mode;

    public ChooseProviderDialog(Context context, int mode) {
        tag = "ChooseProviderDialogFragment";
        builder()
                .setTitle(context.getString(R.string.providers_account_setup))
                .setMessage(context.getString(R.string.do_you_have_an_account))
                .setNegativeButton(context.getString(R.string.plain_no))
                .setPositiveButton(context.getString(R.string.yes));

        // Kept for onPositiveButton, which passes it unchanged to ChooseManualDialog.
        this.mode = mode;
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        // The owner activity supplies both the strings and the fragment manager for the follow-up
        // dialog.
        Activity activity = dialog.getOwnerActivity();

        ChooseManualDialog chooseManualDialogController = new ChooseManualDialog(mode);
        chooseManualDialogController
                .builder()
                .setTitle(activity.getString(R.string.providers_account_setup))
                .setNegativeButton(activity.getString(R.string.select_provider_from_list))
                .setPositiveButton(activity.getString(R.string.manual_configuration));

        chooseManualDialogController.show(activity.getFragmentManager());
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        ValnorelApp valnorelApp = ValnorelApp.getInstance();
        Intent intent = new Intent(valnorelApp, ProviderActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        valnorelApp.startActivity(intent);
    }
}
