package com.valnorel.android.ui.privacy;

import android.content.Intent;
import android.os.Bundle;

import com.voxsun.www.R;

import valnorel.PrivacyPolicyFragment;
import valnorel.ThemedActivity;

/**
 * Shows the privacy policy and terms at start-up until the user agrees. It answers the main
 * screen with result 1000 and the boolean extra privacy_policy_agreement: true once the user
 * agreed, false when the user left with back, which closes the app.
 */
public class PrivacyPolicyAndTermsActivity extends ThemedActivity implements PrivacyPolicyFragment.TermsAgreedListener {

    public static final int RESULT_POLICY_ANSWERED = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.privacy_policy_container, new PrivacyPolicyFragment())
                    .commit();
        }
    }

    @Override
    public void onTermsAgreed() {
        answer(true);
    }

    @Override
    public void onBackPressed() {
        answer(false);
    }

    private void answer(boolean agreed) {
        final Intent result = new Intent();
        result.putExtra("privacy_policy_agreement", agreed);
        setResult(RESULT_POLICY_ANSWERED, result);
        finish();
    }
}
