/*
 * Applies a changed account configuration to the running VoIP core. It chooses between a plain
 * save and an unregister, save and register cycle, based on the account's current registration
 * status. updateAccount is the entry point: storeAccount persists the config, and sendUnregister
 * and sendRegister ask the app, through in-package broadcasts, to drop or redo registration. When
 * the status is in transition, or the core wrapper is not yet initialized, the method polls every
 * 500 ms and then calls itself again, so it blocks its calling thread while it waits.
 */
package valnorel;

import android.content.Intent;

import com.valnorel.android.phone.ValnorelApp;

public class AccountUpdater {
    public static void updateAccount(AccountConfig accountConfig) {
        ValnorelApp app = ValnorelApp.getInstance();
        int accountId = accountConfig.getAccountId();
        RegisteredUser user = app.core.findInfoByAccountId(accountId);
        try {
            RegistrationState actualState;
            if (user != null) {
                switch (user.getStatus()) {
                    // A failed registration is restarted around the save: unregister first so the
                    // old settings are dropped, then store, then register with the new ones.
                    case FAILED:
                        sendUnregister(accountId);
                        storeAccount(accountConfig);
                        sendRegister(accountId);
                        return;
                    case REGISTERING:
                        actualState = RegistrationState.REGISTERING;
                        // Polls until the status leaves REGISTERING, then re-runs the whole
                        // method, because the new status may be any of the other cases.
                        do {
                            Thread.sleep(500);
                            actualState = user.getStatus();
                        } while (actualState.equals(RegistrationState.REGISTERING));
                        updateAccount(accountConfig);
                        return;
                    case READY:
                        // A READY user that still has an entry in the core is waited out until
                        // that entry disappears, and then the status is evaluated afresh.
                        if (user.hasEntryIn(app.core)) {
                            do {
                                Thread.sleep(500);
                            } while (user.hasEntryIn(app.core));
                            updateAccount(accountConfig);
                            return;
                        }
                        sendUnregister(accountId);
                        storeAccount(accountConfig);
                        sendRegister(accountId);
                        return;
                    // Unregistered or disconnected accounts only need the new config saved, and no
                    // broadcast is sent.
                    case NOT_REGISTERED:
                        storeAccount(accountConfig);
                        return;
                    case DISCONNECTED:
                        storeAccount(accountConfig);
                        return;
                    default:
                        return;
                }
            } else if (app.wrapper.isInitialized()) {
                storeAccount(accountConfig);
            } else {
                // With no registered user and no initialized wrapper, waits for initialization and
                // then repeats the full lookup, since the user may exist by then.
                do {
                    Thread.sleep(500);
                } while (!app.wrapper.isInitialized());
                updateAccount(accountConfig);
            }
        } catch (InterruptedException e) {
            // An interrupt can only arrive during a sleep, before anything is stored, so the
            // interrupted call logs and returns without saving.
            AppUtils.logException("AccountUpdater", e);
        }
    }

    /**
     * Writes the config to the account database, then stores its codec order under the two codec
     * preference keys.
     */
    private static void storeAccount(AccountConfig account) {
        AccountDatabase.getInstance().updateAccount(account);
        AccountSettingsWriter.saveCodecOrder("account_codec", account.getCodecList(), account);
        AccountSettingsWriter.saveCodecOrder("account_video_codec", account.getCodecList(), account);
    }

    private static void sendUnregister(int accountId) {
        ValnorelApp app = ValnorelApp.getInstance();
        Intent intent = new Intent();
        intent.setAction("com.valnorel.android.phone.UNREGISTER_ACCOUNT");
        intent.putExtra("account_id", accountId);
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }

    private static void sendRegister(int accountId) {
        ValnorelApp app = ValnorelApp.getInstance();
        Intent intent = new Intent();
        intent.setAction("com.valnorel.android.phone.REGISTER_ACCOUNT");
        intent.putExtra("account_id", accountId);
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }
}
