/*
 * A checkbox preference that is disabled at construction whenever VersionCheck.isBeforeJellyBean()
 * returns true and otherwise behaves as its base checkbox.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

import valnorel.VersionCheck;

public class CallVibratePreference extends CheckBoxPreferenceWrapper {

	public CallVibratePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public CallVibratePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public CallVibratePreference(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Every constructor calls this, so the enabled state is decided when the row is created.
	 */
	private void initialize() {
		if (VersionCheck.isBeforeJellyBean()) {
			setEnabled(false);
		}
	}
}
