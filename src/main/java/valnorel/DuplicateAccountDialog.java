/*
 * Resolves a clash between a new account and an existing one with the same name. Overwrite stops
 * and deletes the new account. Create new renames the other account with a numbered suffix that no
 * stored account uses yet. Both choices end by calling the listener's onResolved.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DuplicateAccountDialog extends BaseDialogFragment {
    public interface DuplicateAccountListener {
        void onResolved();
    }

    private AccountConfig newAccount;
    private AccountConfig accountToRename;
    private ValnorelApp app = ValnorelApp.getInstance();
    private AccountDatabase registry = AccountDatabase.getInstance();
    private DuplicateAccountListener listener;

    public DuplicateAccountDialog(
            Context context,
            AccountConfig newAccount,
            AccountConfig accountToRename,
            DuplicateAccountListener listener) {
        this.newAccount = newAccount;
        this.accountToRename = accountToRename;
        this.listener = listener;

        tag = "DuplicateAccountDialogFragment";

        builder()
                .setMessage(String.valueOf(context.getText(R.string.msg_account_exists)))
                .setPositiveButton(String.valueOf(context.getText(R.string.button_overwrite)))
                .setNegativeButton(String.valueOf(context.getText(R.string.button_create_new)));
    }

    @Override
    public void onViewCreated(View view) {
        // Hides the left spacer in the layout.
        view.findViewById(R.id.leftSpacer).setVisibility(View.GONE);
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        // With no new account there is nothing to remove, but the listener is still notified.
        if (newAccount != null) {
            deleteNewAccount();
        }

        listener.onResolved();
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);

        // The free name is built from newAccount's name and then assigned to accountToRename.
        String newName = uniqueAccountName(newAccount.getName());
        accountToRename.setName(newName);
        listener.onResolved();
    }

    private void deleteNewAccount() {
        app.wrapper.stopAccount(newAccount, true, true, false);
        registry.deleteAccount(newAccount);
    }

    /**
     * Returns null when name is free, and otherwise a free numbered variant. Example: with "Home"
     * and "Home (1)" stored and a new account named "Home", the check on "Home" tries "Home (1)".
     * That name exists and ends in "(1)", so the nested call tries "Home (2)". If that is free, it
     * returns null, and "Home (2)" is passed back up.
     */
    private String uniqueAccountName(String name) {
        AccountConfig existingAccount = registry.getAccountByName(name);

        if (existingAccount == null) {
            return null;
        }

        // Matches a number in parentheses at the end of the name, such as "(3)", and captures its
        // digits.
        Pattern pattern = Pattern.compile("\\(([0-9]+)\\)$");
        Matcher matcher = pattern.matcher(existingAccount.getName());

        int startIndex = 0;

        if (matcher.find()) {
            String match = matcher.group(1);
            startIndex = Integer.valueOf(match);
        }

        // The suffix is always added to newAccount's name, never to the name passed in, so nested
        // calls do not stack suffixes.
        String newName = newAccount.getName() + " (" + ++startIndex + ")";
        String newNameValid = uniqueAccountName(newName);

        return newNameValid != null ? newNameValid : newName;
    }
}
