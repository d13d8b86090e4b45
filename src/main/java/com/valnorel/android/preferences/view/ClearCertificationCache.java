/*
 * A clickable preference that calls deleteAllSslCertData on the shared AccountDatabase and then
 * shows a dialog with the trusted-certificates message. The click listener is registered in
 * initialize, after the base class's own setup.
 */
package com.valnorel.android.preferences.view;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.PreferenceWrapper;

import valnorel.AccountDatabase;
import valnorel.BaseDialogFragment;
import valnorel.DialogFragmentBase;

public class ClearCertificationCache extends PreferenceWrapper implements Preference.OnPreferenceClickListener {

    public ClearCertificationCache(Context context) {
        super(context);
    }

    public ClearCertificationCache(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClearCertificationCache(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = getContext();

        AccountDatabase accountDb = AccountDatabase.getInstance();
        accountDb.deleteAllSslCertData();

        DialogFragmentBase dFragment = new BaseDialogFragment();
        dFragment.builder().setMessage(context.getString(R.string.trusted_ssl_certificates_list_dialog_msg));

        // The preference's context is cast to Activity to reach its fragment manager, so this row
        // must sit in a screen hosted by an Activity.
        dFragment.show(((Activity)context).getFragmentManager());

        // Returning false leaves the click open to Preference's default handling.
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
        setOnPreferenceClickListener(this);
    }
}
