/*
 * A checkbox that reports each change to the application's call manager through setRunOnNetwork,
 * passing the preference's own key and the new Boolean value. Because the key is passed through,
 * several checkboxes of this class with different keys each report under their own key.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

public class SupportedNetworkPreference extends CheckBoxPreferenceWrapper implements Preference.OnPreferenceChangeListener {

	public SupportedNetworkPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public SupportedNetworkPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SupportedNetworkPreference(Context context) {
		super(context);
		initialize();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast relies on the checkbox value arriving as a Boolean, and returning true lets the
		// checkbox keep the new value.
		ValnorelApp.getInstance().callManager.setRunOnNetwork(
                preference.getKey(), (Boolean)newValue);
		return true;
	}

	private void initialize() {
		setOnPreferenceChangeListener(this);
	}
}
