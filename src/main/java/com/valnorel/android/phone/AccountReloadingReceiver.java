/*
 * Reloads every stored account by sending register and unregister broadcasts within the app, which
 * AccountManagementReceiver handles, but only when the enable_reload_accounts_intent resource is
 * true. If the polling service is not running, it is started instead and no broadcast is sent. For
 * each account the choice depends on the core. With no registered user the account is simply
 * registered. A user with no entry in the core is unregistered and then registered. A user that
 * has an entry is re-registered from a background thread once that entry is gone.
 */
package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.voxsun.www.R;

import java.util.List;

import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.AppUtils;
import valnorel.RegisteredUser;

public class AccountReloadingReceiver extends BroadcastReceiver {
    private ValnorelApp app = ValnorelApp.getInstance();
    private AccountDatabase accountManager = AccountDatabase.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getResources().getBoolean(R.bool.enable_reload_accounts_intent)) {
            if (PollEventsService.isRunning()) {
                List<AccountConfig> list = accountManager.getAccountList();
                for (int i = 0; i < list.size(); i++) {
                    int accountId = list.get(i).getAccountId();
                    final RegisteredUser user = app.core.findInfoByAccountId(accountId);

                    if (user == null) {
                        sendRegister(accountId, context);
                    } else {
                        if (!user.hasEntryIn(app.core)) {
                            sendUnregister(accountId, context);
                            sendRegister(accountId, context);
                        } else {
                            // The wait runs on its own thread so onReceive returns at once. The
                            // thread checks every 500 ms, and an interrupt is only logged, so the
                            // loop keeps waiting.
                            new Thread() {
                                @Override
                                public void run() {
                                    // Wait until the user is no longer busy before re-registering
                                    while (user.hasEntryIn(app.core)) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            AppUtils.logException("AccountReloadingReceiver", e);
                                        }
                                    }
                                    sendUnregister(accountId, context);
                                    sendRegister(accountId, context);
                                }
                            }.start();
                        }
                    }
                }
            } else {
                context.startService(new Intent(context, PollEventsService.class));
            }
        }
    }

    /**
     * The intent carries no remove_account extra, which AccountManagementReceiver reads as true.
     * setPackage limits delivery to receivers in this app.
     */
    private void sendUnregister(int accountId, Context context) {
        Intent intent = new Intent();

        intent.putExtra("account_id", accountId);
        intent.setAction("com.valnorel.android.phone.UNREGISTER_ACCOUNT");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void sendRegister(int accountId, Context context) {
        Intent intent = new Intent();

        intent.putExtra("account_id", accountId);
        intent.setAction("com.valnorel.android.phone.REGISTER_ACCOUNT");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
