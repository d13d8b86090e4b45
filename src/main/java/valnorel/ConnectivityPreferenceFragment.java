/*
 * Edits the connection settings: SIP, IAX, RTP and TLS ports with a random-port switch for each,
 * Wi-Fi keep-alive, stay-awake and the run-in-background summary. Each random-port checkbox
 * disables its port field while checked. After a port is stored, onPreferenceValueChanged checks
 * it and writes a fallback port back when it is out of range or too long. Keep-alive and
 * stay-awake changes go straight to the call manager and the wrapper. Leaving by the home button
 * or back runs RestartPollEventsTask and finishes the activity once the restart is done.
 */
package valnorel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class ConnectivityPreferenceFragment extends BasePreferenceFragment {
    /**
     * The port fields are read by the checkbox listeners and by the initial enable step, and they
     * are assigned later in onCreate.
     */
    private EditTextPreference sipPort;
    private EditTextPreference iaxPort;
    private EditTextPreference rtpPort;
    private EditTextPreference tlsPort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CheckBoxPreference randomSip = (CheckBoxPreference) findPreference(getString(R.string.pref_key_random_port_sip));
        // This listener uses sipPort, which is assigned further down in onCreate. The listener
        // fires only on a user change, after onCreate has set the field, and the same holds for
        // the next three listeners.
        randomSip.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object check) {
                // The new state arrives as a Boolean; a checked box means a random port, so the
                // fixed port field is disabled.
                boolean checked = (Boolean) check;
                sipPort.setEnabled(!checked);
                return true;
            }
        });

        CheckBoxPreference randomIax = (CheckBoxPreference) findPreference(getString(R.string.pref_key_random_port_iax));
        randomIax.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object check) {
                boolean checked = (Boolean) check;
                iaxPort.setEnabled(!checked);
                return true;
            }
        });

        CheckBoxPreference randomRtp = (CheckBoxPreference) findPreference(getString(R.string.pref_key_random_port_rtp));
        randomRtp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object check) {
                boolean checked = (Boolean) check;
                rtpPort.setEnabled(!checked);
                return true;
            }
        });

        CheckBoxPreference randomTls = (CheckBoxPreference) findPreference(getString(R.string.pref_key_random_port_tls));
        randomTls.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object check) {
                boolean checked = (Boolean) check;
                tlsPort.setEnabled(!checked);
                return true;
            }
        });

        sipPort = (EditTextPreference) findPreference(getString(R.string.pref_key_sip_port));
        // This listener accepts any text, and the range checks happen after storage, in
        // validatePortPreference.
        sipPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });
        iaxPort = (EditTextPreference) findPreference(getString(R.string.pref_key_iax_port));
        iaxPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });
        rtpPort = (EditTextPreference) findPreference(getString(R.string.pref_key_rtp_port));
        rtpPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });
        tlsPort = (EditTextPreference) findPreference(getString(R.string.pref_key_tls_port));
        tlsPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

        // Sets the starting enabled state from the stored checkboxes, since the listeners above
        // react only to later changes.
        sipPort.setEnabled(!randomSip.isChecked());
        iaxPort.setEnabled(!randomIax.isChecked());
        rtpPort.setEnabled(!randomRtp.isChecked());
        tlsPort.setEnabled(!randomTls.isChecked());

        Preference runInBackground = findPreference(getString(R.string.pref_key_run_in_background));
        String applicationName = getString(R.string.app_name);
        // The app name fills both placeholders of the summary string.
        String summary = getString(R.string.pref_summary_run_in_background, applicationName, applicationName);
        runInBackground.setSummary(summary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_preference_base, container, false);
    }

    @Override
    public int getPreferencesResId() {
        return R.xml.connectivity_preference;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_connectivity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home saves and returns true, so the superclass does not also handle the item,
                // and save's callback finishes the activity.
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBack() {
        save();
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences newSp, String key) {
        ValnorelApp app = ValnorelApp.getInstance();

        String keepAliveKey = ConnectivityPreferenceFragment.this.getText(R.string.pref_key_keep_alive_wifi).toString();
        String stayAwakeKey = ConnectivityPreferenceFragment.this.getText(R.string.pref_key_stay_awake).toString();
        String sipKey = ConnectivityPreferenceFragment.this.getText(R.string.pref_key_sip_port).toString();
        String iaxKey = ConnectivityPreferenceFragment.this.getText(R.string.pref_key_iax_port).toString();
        String rtpKey = ConnectivityPreferenceFragment.this.getText(R.string.pref_key_rtp_port).toString();
        String tlsKey = ConnectivityPreferenceFragment.this.getText(R.string.pref_key_tls_port).toString();

        if (key.equals(keepAliveKey)) {
            // With no stored value, keep-alive counts as on.
            boolean isChecked = newSp.getBoolean(keepAliveKey, true);
            ValnorelApp.getInstance().callManager.setKeepAliveWifi(isChecked);
        }
        if (key.equals(stayAwakeKey)) {
            // Stay-awake is reset and then applied again, so the new preference value takes
            // effect.
            app.wrapper.resetStayAwake();
            app.wrapper.applyStayAwake();
        }

        if (key.equals(sipKey)) {
            // Each protocol passes its own fallback port, which is written back when the stored
            // value is rejected: 5060 here, then 4569, 8000 and 5061 below.
            int minPort = 5060;

            validatePortPreference(key, minPort, newSp);
        }

        if (key.equals(iaxKey)) {
            int minPort = 4569;

            validatePortPreference(key, minPort, newSp);
        }

        if (key.equals(rtpKey)) {
            int minPort = 8000;

            validatePortPreference(key, minPort, newSp);
        }

        if (key.equals(tlsKey)) {
            int minPort = 5061;

            validatePortPreference(key, minPort, newSp);
        }
    }

    /**
     * Checks only while the field is enabled, so a port behind a checked random switch is left
     * alone. The length test runs on the raw text, before trimming and filtering. "5060" passes
     * unchanged; "" and "123456" fail the length test; "0" is below 1 and "99999" is above 65535.
     * Each failure shows its toast and stores defaultMinPort.
     */
    private void validatePortPreference(String prefKey, int defaultMinPort, SharedPreferences newSp) {
        int maxPort = 65535;
        int minPort = 1;
        int max_port_characters = 5;

        String port = newSp.getString(prefKey, "");
        EditTextPreference currentPort = (EditTextPreference) findPreference(prefKey);
        if (currentPort.isEnabled()) {
            if (port.length() <= max_port_characters && port.length() != 0) {
                port = port.trim();
                // Characters other than digits and dots are removed, so "50a6" becomes "506",
                // while "50.6" keeps its dot, fails parsing and counts as 0.
                port = port.replaceAll("[^0-9.]", "");
                int value;
                try {
                    value = Integer.valueOf(port);
                } catch (NumberFormatException e) {
                    // Input that does not parse is handled like a value below the minimum.
                    value = 0;
                }

                if (value < minPort) {
                    AppUtils.showToast(R.string.toast_min_port_number);
                    currentPort.setText(String.valueOf(defaultMinPort));
                } else if (value > maxPort)  {
                    AppUtils.showToast(R.string.toast_max_port_number);
                    currentPort.setText(String.valueOf(defaultMinPort));
                }
            } else {
                AppUtils.showToast(R.string.toast_port_number_length);
                currentPort.setText(String.valueOf(defaultMinPort));
            }
        }
    }

    private void save() {
        // The task restarts event polling, and the activity is finished only from the callback,
        // after the restart has finished.
        new RestartPollEventsTask(getActivity(), new RestartPollEventsTask.RestartListener() {
            @Override
            public void onRestartFinished() {
                ConnectivityPreferenceFragment.this.getActivity().finish();
            }
        }).execute();
    }
}
