package com.valnorel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.voxsun.www.R;

/**
 * Tells the user that a dialer unlock phrase took effect (gold features, or debug mode), as
 * named by the boolean extra it was started with, and closes when the message is dismissed.
 */
public class UnlockMessageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int messageId;
        if (getIntent().getBooleanExtra("EXTRA_SHOW_UNLOCK_VALNOREL_GOLD", false)) {
            messageId = R.string.unlock_valnorel_gold_dialog_msg;
        } else if (getIntent().getBooleanExtra("EXTRA_SHOW_UNLOCK_DEBUG_MODE", false)) {
            messageId = R.string.unlock_debug_mode_dialog_msg;
        } else {
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
