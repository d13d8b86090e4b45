/*
 * Handles the REGISTER_ACCOUNT and UNREGISTER_ACCOUNT broadcasts. It looks up the account named by
 * the account_id extra and asks the app's wrapper to connect that account or stop it. Connection
 * failures are logged and dropped, so the sender never learns of them.
 */
package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.AppUtils;
import valnorel.ServiceException;

public class AccountManagementReceiver extends BroadcastReceiver {
    private ValnorelApp app = ValnorelApp.getInstance();
    private AccountDatabase accountManager = AccountDatabase.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // -1 marks a missing extra, and such intents are ignored.
        int id = intent.getIntExtra("account_id", -1);
        // A missing remove_account extra counts as true, so a bare unregister passes true as the
        // resetAccount argument to stopAccount.
        boolean resetAccount = intent.getBooleanExtra("remove_account", true);

        if (id != -1) {
            AccountConfig account = accountManager.getAccountById((long) id);

            if (account != null && account.getAccountId() != -1) {
                if (action.equals("com.valnorel.android.phone.REGISTER_ACCOUNT")) {
                    try {
                        app.wrapper.connectAccount(account);
                    } catch (ServiceException e) {
                        AppUtils.logException("AccountManagementReceiver", e);
                    }
                }

                if (action.equals("com.valnorel.android.phone.UNREGISTER_ACCOUNT")) {
                    app.wrapper.stopAccount(account, true, resetAccount, false);
                }
            }
        }
    }
}
