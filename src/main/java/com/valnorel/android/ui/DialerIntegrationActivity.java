/*
 * Places a call for a number handed over in "extra_phone_number" after the user picks which
 * account to use. It opens AccountSelectionActivity under request code 1, with a title naming the
 * number and the GSM option enabled. On the result it either calls through the system phone or
 * broadcasts a call intent for the chosen user. It finishes after any result, and at once when no
 * number is given.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.voxsun.www.R;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.phone.NewOutgoingCallReceiver;
import com.valnorel.android.phone.ValnorelApp;

import valnorel.RegisteredUser;

public class DialerIntegrationActivity extends Activity {
    private ValnorelApp app = ValnorelApp.getInstance();
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.diler_integration_layout);

        Intent in = getIntent();
        if (in.hasExtra("extra_phone_number")) {
            phoneNumber = in.getStringExtra("extra_phone_number");
        } else {
            finish();
            return;
        }

        Intent intent = new Intent(this, AccountSelectionActivity.class);
        intent.putExtra("extra_title",
                getString(R.string.diler_integration_calling, phoneNumber));
        intent.putExtra("extra_show_gsm_account", true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                final int selectedUserId = data.getIntExtra("selected_account", -1);
                // -2 selects the GSM account, so the call goes through the system dialer
                if (selectedUserId == -2) {
                    // The number is encoded so characters such as # survive in the tel URI, and
                    // the bypass flag is set before the call starts.
                    Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumber));
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NewOutgoingCallReceiver.setBypassNextCall(true);
                    startActivity(intent);
                } else {
                    // A missing selection reads as -1; when no user matches the id, nothing is
                    // dialed.
                    RegisteredUser user = app.core.findInfoByAccountId(selectedUserId);
                    if (user != null) {
                        Intent intent = ActionBroadcastReceiver.createCallIntent(this, phoneNumber,
                                "A Dial Event", "A Dial from Dialer Integration");
                        // Adds the chosen user's id to the call broadcast under EXTRA_USER_ID.
                        intent.putExtra("EXTRA_USER_ID", user.getUserId());
                        sendBroadcast(intent);
                    }
                }
            }
            break;

        default:
            break;
        }

        // Runs for every request code and result, including a cancelled selection, so this screen
        // never stays open.
        finish();
    }
}
