/*
 * Shows the contacts settings screen. When a preference uses this fragment as its click listener,
 * a click starts the intent from ContactsRepository for a result, with request code 2.
 */
package valnorel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.voxsun.www.R;

public class ContactsPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    @Override
    public int getPreferencesResId() {
        return R.xml.contacts_preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_contacts;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences p, String key) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click as handled, so no further click handling runs.
        ActivityResultHelper.startActivityForResult(this, 2, ContactsRepository.from(getActivity()).createIntent());
        return true;
    }
}
