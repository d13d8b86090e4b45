/*
 * A list preference that chooses the VoIP engine's audio driver by index. A user change goes
 * through onPreferenceChange to setDriverIndex, which parses the string value as an int, passes it
 * to the shared VoipContext and then applies the audio settings. When the preference is attached
 * to a screen, the device table is checked against Build.MANUFACTURER and Build.MODEL, and a
 * matching device is forced to index 1.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.valnorel.android.preferences.api.ListPreferenceWrapper;

import valnorel.AppUtils;
import valnorel.ServiceException;
import valnorel.VoipContext;

public class AudioDriverPreference extends ListPreferenceWrapper implements Preference.OnPreferenceChangeListener {


    /**
     * Rows of manufacturer and model, both compared without case; a model of "all" matches every
     * model of that manufacturer.
     */
    private static final String[][] deviceOverrides = {
            {"TCT", "all"},
            {"MOTOROLA", "XT914"},
            {"MOTOROLA", "XT915"},
            {"MOTOROLA", "XT916"},
            {"MOTOROLA", "XT917"},
            {"MOTOROLA", "XT918"},
            {"MOTOROLA", "XT919"},
            {"MOTOROLA", "XT920"},
            {"MOTOROLA", "XT922"},
            {"MOTOROLA", "mb860"},
            {"MOTOROLA", "mb870"},
            {"HTC", "One_M8"}
    };


    public AudioDriverPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AudioDriverPreference(Context context) {
        super(context);
        initialize();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The list stores its values as strings, so the new value arrives as a String. Returning
        // true lets the list keep the value even when the engine call failed and was only logged.
        String selectedIndex = (String) newValue;
        setDriverIndex(selectedIndex);
        return true;
    }

    private void initialize() {
        setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        // The base attach runs first, as Preference requires, and the overrides are applied after
        // it.
        super.onAttachedToHierarchy(preferenceManager);
        applyDeviceOverrides();
    }

    private void applyDeviceOverrides() {
        for (String[] override : deviceOverrides) {
            if (Build.MANUFACTURER.equalsIgnoreCase(override[0]) &&
                    (Build.MODEL.equalsIgnoreCase(override[1]) || override[1].equalsIgnoreCase("all"))) {
                // This runs on every attach, so a matching device is reset to index 1 each
                // time the screen is built. setValueIndex stores the value without calling the
                // change listener, so the engine is told here directly when the value changes.
                // This also runs when ValnorelApp's setDefaultValues inflates the screen.
                String oldValue = getValue();
                setValueIndex(1);
                if (!getValue().equals(oldValue)) {
                    setDriverIndex(getValue());
                }
            }
        }
    }

    /**
     * Integer.parseInt means a value that is not a decimal integer throws NumberFormatException
     * before the engine is touched. For a value of "2", setAudioDriver gets 2 and two zeros, and
     * applyAudioSettings runs only if that call did not throw.
     */
    private void setDriverIndex(String newValue) {
        VoipContext context = VoipContext.getInstance();

        int index = Integer.parseInt(newValue);

        try {
            context.setAudioDriver(index, 0, 0);
            context.applyAudioSettings();
        } catch (ServiceException exc) {
            AppUtils.logException("AudioDriverPreference", exc);
        }
    }
}
