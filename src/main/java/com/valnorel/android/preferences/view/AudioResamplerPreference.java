/*
 * A checkbox that switches the VoIP engine's resampler mode and hides itself on devices whose
 * preferred sample rate is neither 44100 nor 48000. Setup runs from onCreateView rather than from
 * the constructors. The change listener and the removal check therefore take effect only once the
 * row's view is built, and they run again on each rebuild. A change goes through
 * onPreferenceChange to setResampler, which logs a ServiceException instead of rejecting the
 * change.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

import valnorel.AppUtils;
import valnorel.ServiceException;
import valnorel.VoipContext;

public class AudioResamplerPreference extends CheckBoxPreferenceWrapper implements Preference.OnPreferenceChangeListener {

    public AudioResamplerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AudioResamplerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioResamplerPreference(Context context) {
		super(context);
	}

	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        
        // Boolean.valueOf gives true only for the text "true" in any case, so a checked box
        // enables the resampler and any other value disables it.
        setResampler(Boolean.valueOf(newValue.toString()));

        return true;
    }
    
    @Override
    public View onCreateView(ViewGroup parent) {
        View prefView = super.onCreateView(parent);
        initialize();
        return prefView;
    }

    private void initialize() {
        VoipContext context = VoipContext.getInstance();
        Context androidContext = getContext();

        int sampleRate = context.getPreferredSampleRate();

        setOnPreferenceChangeListener(this);

        // Example: a preferred rate of 16000 matches neither value, so the preference removes
        // itself from the category whose key is the pref_key_audio_latency string. At 48000 it
        // stays.
        if(44100 != sampleRate && 48000 != sampleRate) {
            PreferenceCategory softwareCategory = (PreferenceCategory)getPreferenceManager()
                    .findPreference(androidContext.getString(R.string.pref_key_audio_latency));

            softwareCategory.removePreference(this);
        }
    }

    private void setResampler(boolean value) {
        VoipContext context = VoipContext.getInstance();

        // resampler mode 4 when enabled, 3 when disabled
        int quality = value ? 4 : 3;

        try {
            context.setResamplerMode(quality);
        } catch (ServiceException exc) {
            AppUtils.logException("AudioResamplerPreference", exc);
        }
    }
}
