/*
 * A clickable preference that, on each click, calls ContactCallRecord.clearAll and then shows a
 * toast confirming it. initialize registers the click listener after the base class's own setup.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.PreferenceWrapper;

import valnorel.ContactCallRecord;
import valnorel.ToastUtils;

public final class ClearFrequentlyCalledPreference extends PreferenceWrapper implements Preference.OnPreferenceClickListener {

    public ClearFrequentlyCalledPreference(Context context) {
        super(context);
    }

    public ClearFrequentlyCalledPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClearFrequentlyCalledPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // There is no confirmation step: one tap clears the records, and returning true marks the
        // click as handled.
        ContactCallRecord.clearAll();
        ToastUtils.showAppToast(R.string.toast_frequently_called_cleared);
        return true;
    }

    @Override
    public void initialize() {
        super.initialize();
        setOnPreferenceClickListener(this);
    }
}
