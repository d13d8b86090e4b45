/*
 * Blocks use of the app once prepaid licences are depleted. It shows a message containing the
 * company name string and stops the active account through its registered user's account config.
 * It exits the app when its button is pressed, on back, or when the activity is destroyed. The
 * static deactivationActive flag is set from outside through setDeactivationActive and cleared on
 * each of those exits.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import valnorel.Account;
import valnorel.AccountConfig;
import valnorel.AppUtils;
import valnorel.RegisteredUser;

public class DeactivateApplicationActivity extends Activity {
    private ValnorelApp app = ValnorelApp.getInstance();
    /**
     * Static, so it outlives instances and lets other code check whether deactivation was started
     * and not yet left.
     */
    private static boolean deactivationActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.deactivate_application_activity_layout);
        TextView tvMsg = (TextView) findViewById(R.id.deactivation_msg);
        tvMsg.setText(getString(R.string.depleted_prepaid_licenses,
                getResources().getString(R.string.company_name)));

        // Stops the account only when the active account, its registered user and that user's
        // account config all exist; any missing link skips the stop.
        Account account = app.core.getActiveAccount();
        if (account != null) {
            RegisteredUser user = account.getRegisteredUser();
            if (user != null) {
                AccountConfig accountKey = (AccountConfig)user.getAccount();
                if (accountKey != null)
                    app.wrapper.stopAccount(accountKey, true, false, false);
            }
        }

        Button btnDeactivation = (Button) findViewById(R.id.deactivation_button);
        btnDeactivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.exitApp();
                deactivationActive = false;
                DeactivateApplicationActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        AppUtils.exitApp();
        deactivationActive = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.exitApp();
        deactivationActive = false;
    }

    public static boolean isDeactivationActive() {
        return deactivationActive;
    }

    public static void setDeactivationActive(boolean deactivationActive) {
        DeactivateApplicationActivity.deactivationActive = deactivationActive;
    }
}
