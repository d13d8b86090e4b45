/*
 * A checkbox that forwards each change to the VoIP engine's automatic gain control. Every
 * constructor registers the preference as its own change listener. onPreferenceChange turns the
 * new value into a boolean and passes it to setAutomaticGainControl on the shared VoipContext. A
 * ServiceException is logged and the change is still accepted.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

import valnorel.AppUtils;
import valnorel.ServiceException;
import valnorel.VoipContext;

public class AutomaticGainControlPreference extends CheckBoxPreferenceWrapper implements Preference.OnPreferenceChangeListener {

	public AutomaticGainControlPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public AutomaticGainControlPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AutomaticGainControlPreference(Context context) {
		super(context);
		initialize();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Boolean.valueOf yields true only for "true" in any case, so any other text turns gain
		// control off.
		setAutoGainControl(Boolean.valueOf(newValue.toString()));

		return true;
	}

	private void initialize() {
		setOnPreferenceChangeListener(this);
	}

	private void setAutoGainControl(boolean value) {
		VoipContext context = VoipContext.getInstance();

		try {
			context.setAutomaticGainControl(value);
		} catch (ServiceException exc) {
			AppUtils.logException("AutomaticGainControlPreference", exc);
		}
	}
}
