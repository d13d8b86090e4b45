/*
 * A checkbox that runs its base click handling through super.onClick() and then calls
 * refreshStatus on the PollEventsService instance when that service is running. With no running
 * service, only the checkbox changes.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

public class DisableProximitySensorPreference extends CheckBoxPreferenceWrapper {
	public DisableProximitySensorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DisableProximitySensorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisableProximitySensorPreference(Context context) {
		super(context);
	}

	@Override
	public void onClick(View view) {
		super.onClick();

		if (PollEventsService.isRunning()) {
			PollEventsService.getInstance().refreshStatus();
		}
	}
}
