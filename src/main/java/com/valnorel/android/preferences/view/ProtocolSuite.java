/*
 * A list preference that starts a new RestartPollEventsTask with the preference's context on every
 * change. The listener runs before Preference stores the new value, and returning true lets the
 * value be stored.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.valnorel.android.preferences.api.ListPreferenceWrapper;

import valnorel.RestartPollEventsTask;

public class ProtocolSuite extends ListPreferenceWrapper implements Preference.OnPreferenceChangeListener {

    public ProtocolSuite(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ProtocolSuite(Context context) {
        super(context);
        initialize();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Context context = getContext();
        RestartPollEventsTask updateProtocolTask = new RestartPollEventsTask(context);
        updateProtocolTask.execute();
        return true;
    }

    private void initialize() {
        setOnPreferenceChangeListener(this);
    }
}
