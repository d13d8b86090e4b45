/*
 * An IAX account settings screen built on AccountPreferenceBase. onCreate marks the edited account
 * as IAX, bindPreferences looks up the caller-number and context text fields, and loadAccount
 * fills them from a stored config and registers this screen as their change listener.
 * applyFormToAccount copies their trimmed text back onto the config the base class builds, and
 * resetForm empties both fields.
 */
package valnorel;

import android.os.Bundle;
import android.preference.EditTextPreference;

import com.voxsun.www.R;

public class IaxAccountPreferences
    extends AccountPreferenceBase
{

    private EditTextPreference callerNumberPref;
    private EditTextPreference contextPref;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // This runs after super.onCreate, so getAccountType reports IAX for this screen from then
        // on.
        account.setType(Protocol.PROTO_IAX);
    }

    @Override
    public void onAccountUpdated(AccountConfig accountconfig, AccountConfig accountconfig1)
    {
        // Only name and ringtone URL changes go to trackChange; caller-number and context edits
        // are not tracked here.
        trackChange(accountconfig.getName(), accountconfig1.getName(), "name");
        trackChange(accountconfig.getRingtoneUrl(), accountconfig1.getRingtoneUrl(), "ringtone_url");
    }

    @Override
    public void onAccountSaved(int i)
    {
    }

    @Override
    public Protocol getAccountType()
    {
        return account.getType();
    }

    @Override
    protected AccountConfig applyFormToAccount(AccountConfig accountconfig)
    {
        AccountConfig accountconfig1 = super.applyFormToAccount(accountconfig);
        String s = callerNumberPref.getText();
        // A null field text leaves the config's existing value in place, while whitespace-only
        // text becomes an empty string after trim.
        if(s != null)
            accountconfig1.setCallerNumber(s.trim());
        s = contextPref.getText();
        if(s != null)
            accountconfig1.setContext(s.trim());
        return accountconfig1;
    }

    @Override
    protected void resetForm()
    {
        super.resetForm();
        callerNumberPref.setText("");
        contextPref.setText("");
    }

    @Override
    protected void loadAccount(AccountConfig accountconfig)
    {
        super.loadAccount(accountconfig);
        callerNumberPref.setText(accountconfig.getCallerNumber());
        callerNumberPref.setOnPreferenceChangeListener(this);
        contextPref.setText(accountconfig.getContext());
        contextPref.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void bindPreferences()
    {
        super.bindPreferences();
        // findPreference returns null for a key missing from iax_preferences, so both keys must
        // exist there as EditTextPreference entries.
        callerNumberPref = (EditTextPreference)findPreference(getString(R.string.pref_key_caller_number));
        contextPref = (EditTextPreference)findPreference(getString(R.string.pref_key_context));
    }

    @Override
    public int getPreferencesResId()
    {
        return R.xml.iax_preferences;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.pref_label_iax_account;
    }

}
