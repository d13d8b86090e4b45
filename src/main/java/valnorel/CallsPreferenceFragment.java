/*
 * Shows the call settings screen and keeps the delay, instant auto-answer and keep-settings
 * entries enabled only while auto-answer is on. Change listeners veto input before it is stored:
 * the delay must parse to 1 through 120 seconds, and auto-answer can be toggled only when the
 * feature flag allows it. Accepted changes then reach onPreferenceValueChanged, which refreshes
 * the dependents and the delay summary.
 */
package valnorel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

public class CallsPreferenceFragment extends BasePreferenceFragment {
    @Override
    public int getPreferencesResId() {
        return R.xml.calls_preferences;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dependents are set from the stored value here because the change callback fires only
        // on later edits.
        boolean isEnabled = AutoAnswerSettings.isAutoAnswerEnabled();
        setAutoAnswerDependentsEnabled(isEnabled);
        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the auto-answer entry in the XML to be a CheckBoxPreferenceWrapper,
        // and it is redrawn on every resume.
        Preference autoAnswer = findPreference(getString(R.string.pref_key_auto_answer_incoming_calls));
        ((CheckBoxPreferenceWrapper) autoAnswer).redraw();
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_calls;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences p, String key) {
        if (key.equals(getString(R.string.pref_key_auto_answer_incoming_calls))) {
            setAutoAnswerDependentsEnabled(AutoAnswerSettings.isAutoAnswerEnabled());
        } else if (key.equals(getString(R.string.pref_key_answer_after))) {
            String preference = getString(R.string.pref_key_answer_after);
            String answerAfterSeconds = p.getString(preference, "0");
            Preference answerAfterPref = findPreference(key);
            // Example: a stored "15" gives the summary "15", then a space, then the summary text.
            String summary = answerAfterSeconds + " " + getString(R.string.pref_answer_after_summary);
            answerAfterPref.setSummary(summary);
        }
    }

    private void setupListeners() {
        Preference answerAfter = findPreference(getString(R.string.pref_key_answer_after));
        answerAfter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                // Returning false rejects the edit, so the stored delay stays as it was and only
                // the toast appears.
                if (isAnswerAfterValid(newValue)) {
                    return true;
                } else {
                    showAnswerRangeError();
                }
                return false;
            }
        });

        Preference autoAnswer = findPreference(getString(R.string.pref_key_auto_answer_incoming_calls));
        autoAnswer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                // When the feature flag is off, the toggle is refused and the stored value does
                // not change.
                return FeatureFlags.canUseAutoAnswer();
            }
        });
    }

    /**
     * Accepts only strings that parse to 1 through 120. "1" and "120" pass, while "0", "121",
     * "abc" and "" fail. A value that is not a String fails the cast with ClassCastException.
     */
    private boolean isAnswerAfterValid(Object value) {
        final int minNumberOfSeconds = 1;
        final int maxNumberOfSeconds = 120;
        if (!TextUtils.isEmpty((String) value)) {
            try {
                int val = Integer.valueOf((String) value);
                return val >= minNumberOfSeconds && val <= maxNumberOfSeconds;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private void showAnswerRangeError() {
        Toast.makeText(getActivity(), getString(R.string.auto_accept_not_in_range), Toast.LENGTH_SHORT).show();
    }

    private void setAutoAnswerDependentsEnabled(boolean enabled) {
        findPreference(getString(R.string.pref_key_instant_auto_answer)).setEnabled(enabled);
        findPreference(getString(R.string.pref_key_answer_after)).setEnabled(enabled);
        findPreference(getString(R.string.pref_key_keep_settings_after_restart)).setEnabled(enabled);
    }
}
