/*
 * Shows a yes/no dialog built from one account, and on "settings" opens that account's edit form.
 * The two-argument constructor fills in the texts and keeps the account id and whether the account
 * is IAX. Both values are saved into the instance state and read back in onCreate. A dialog the
 * framework recreates through the no-argument constructor therefore still opens the right account.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;

/**
 * Tells the user that the account chosen for voicemail has no voicemail number, and offers to
 * open the account's settings to enter one.
 */
public class VoicemailDialog extends BaseDialogFragment {

    /**
     * Sent to the settings screen as EXTRA_UID. It stays 0 when the no-argument constructor ran
     * and no saved state restored it.
     */
    private int accountId;
    /**
     * Chooses which settings form opens. It is true only when the account's type equals PROTO_IAX.
     */
    private boolean iax;

    /**
     * Needed by the framework to recreate the dialog.
     */
    public VoicemailDialog() {
        // Both constructors get this tag, since the account constructor calls this() first.
        tag = "VoicemailDialogFragment";
    }

    public VoicemailDialog(AccountConfig account, Activity activity) {
        this();
        this.accountId = account.getAccountId();
        // Calling equals on the constant means a null account type gives false instead of
        // throwing.
        this.iax = Protocol.PROTO_IAX.equals(account.getType());
        builder().setTitle(activity.getString(R.string.voicemail_dialog_title))
                .setMessage(activity.getString(R.string.voicemail_dialog_message, account.getName()))
                .setPositiveButton(activity.getString(R.string.voicemail_dialog_settings))
                .setNegativeButton(activity.getString(R.string.button_cancel));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current field value is the fallback, so a bundle without the key leaves the
            // field unchanged.
            accountId = savedInstanceState.getInt("VoicemailDialog.accountId", accountId);
            iax = savedInstanceState.getBoolean("VoicemailDialog.iax", iax);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the values are lost when the dialog
        // is recreated.
        outState.putInt("VoicemailDialog.accountId", accountId);
        outState.putBoolean("VoicemailDialog.iax", iax);
    }

    /**
     * Opens the account's settings form (111 SIP, 112 IAX) for editing.
     */
    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        final Activity activity = getActivity();
        // getActivity() is null once the fragment is detached; the click then does nothing.
        if (activity != null) {
            final Intent intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
            intent.putExtra("PreferenceFragmentTag", iax ? 112 : 111);
            intent.putExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action",
                    "com.voxsun.www.ui.preferences.accountpreferences.action.edit");
            intent.putExtra(Intent.EXTRA_UID, accountId);
            activity.startActivity(intent);
        }
    }
}
