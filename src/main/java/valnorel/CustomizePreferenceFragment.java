/*
 * Shows the customize screen with entries for choosing a theme and for the color picker. Both
 * entries open another activity and set recreateOnResume, so the activity is recreated when the
 * user returns and the changed theme or colors show. The theme entry's summary names the default
 * theme or gives the current theme's position in ThemeHelper's list.
 */
package valnorel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.valnorel.android.ui.ThemesActivity;

public class CustomizePreferenceFragment extends BasePreferenceFragment {
    private Preference colorPickerPref;
    /**
     * Set by the click listeners, then read and cleared in onResume.
     */
    boolean recreateOnResume = false;

    @Override
    public int getPreferencesResId() {
        return R.xml.customize_preference;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (recreateOnResume) {
            // Cleared before recreating, so the recreation happens once for each launch of the
            // other screen.
            recreateOnResume = false;
            getActivity().recreate();
        }
        // colorPickerPref is set in onViewCreated, which runs before onResume. The cast needs the
        // XML entry to be a PreferenceWrapper.
        PreferenceWrapper colorPicker = (PreferenceWrapper) colorPickerPref;
        colorPicker.redraw();
    }

    @Override
    public int getTitleResId() {
        return R.string.config_label_customize;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences shardPref, String key) {

    }

    private void setupClickListeners() {
        Preference selectThemePref = findPreference(getString(R.string.theme_button_pref_key));
        selectThemePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ThemesActivity.class);
                startActivity(intent);
                recreateOnResume = true;
                return true;
            }
        });
        updateThemeSummary(selectThemePref);

        colorPickerPref = findPreference(getString(R.string.color_picker_button_pref_key));
        colorPickerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When the flag is off, returning false leaves the click unhandled and leaves
                // recreateOnResume unset, so no recreation follows.
                if (FeatureFlags.canUseColorPicker()) {
                    Intent intent = new Intent(getActivity(), ValnorelPreferenceActivityContainer.class);
                    intent.putExtra("PreferenceFragmentTag", 114);
                    startActivity(intent);
                    recreateOnResume = true;
                    return true;
                }
                return false;
            }
        });
    }

    private void updateThemeSummary(Preference themePref) {
        int currentThemeId = ThemeStore.getCurrentThemeId(getActivity());
        int currentThemeIndex = ThemeHelper.getThemeIds().indexOf(currentThemeId);
        String summary;
        if (currentThemeId == getActivity().getResources().getInteger(R.integer.default_theme_id)) {
            summary = getActivity().getString(R.string.default_theme_label);
        } else {
            // The zero-based list index is turned into a one-based label: a theme at index 2 gives
            // "3", and an id not in the list gives index -1 and so "0".
            summary = "" + ++currentThemeIndex;
        }
        themePref.setSummary(summary);
    }
}
