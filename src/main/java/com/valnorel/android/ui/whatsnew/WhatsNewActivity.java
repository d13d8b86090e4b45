package com.valnorel.android.ui.whatsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import valnorel.ThemedActivity;

/**
 * Shows what changed in this version, once after an update. It answers the main screen with
 * result 301: continue (the version is then recorded as seen) or, after back, the boolean extra
 * exit_valnorel, which closes the app without recording it.
 */
public class WhatsNewActivity extends ThemedActivity implements View.OnClickListener {

    public static final int RESULT_WHATS_NEW_SEEN = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whats_new_activity);
        final String version = ValnorelApp.getInstance().versionName;
        ((TextView) findViewById(R.id.whats_new_title)).setText(
                getString(R.string.whats_new_title, version != null ? version : ""));
        findViewById(R.id.whats_new_continue_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        answer(false);
    }

    @Override
    public void onBackPressed() {
        answer(true);
    }

    private void answer(boolean exit) {
        final Intent result = new Intent();
        result.putExtra("exit_valnorel", exit);
        setResult(RESULT_WHATS_NEW_SEEN, result);
        finish();
    }
}
