/*
 * Shows details of a calling provider that the hosting activity's intent carries. The provider
 * name goes into a header text view, and the rates and signup preferences open the intent's
 * matching URLs in WebViewActivity. onCreate must run before onViewCreated, because it stores the
 * intent that onViewCreated reads. It also sends an analytics event each time the screen is
 * created.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.WebViewActivity;

public class ProviderInfoFragment
    extends BasePreferenceFragment
    implements android.preference.Preference.OnPreferenceClickListener
{

    private Intent intent;
    private Preference ratesPref;
    private Preference signupPref;
    private TextView providerNameView;

    public ProviderInfoFragment()
    {
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Activity activity = getActivity();
        // This is kept in a field so that onViewCreated and the click handler read the same
        // extras: provider_name, url_rates and url_signup.
        intent = activity.getIntent();
        ratesPref = findPreference(getString(R.string.pref_key_url_rates));
        ratesPref.setOnPreferenceClickListener(this);
        signupPref = findPreference(getString(R.string.pref_key_url_signup));
        signupPref.setOnPreferenceClickListener(this);
        AppUtils.sendEvent("A Providers Category", "A Providers Event", "A New Provider");
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        return layoutinflater.inflate(R.layout.provider_info_layout, viewgroup, false);
    }

    @Override
    public int getPreferencesResId()
    {
        return R.xml.provider_info;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedpreferences, String s)
    {
    }

    @Override
    public int getTitleResId()
    {
        return R.string.pref_label_provider_info;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        providerNameView = (TextView)view.findViewById(R.id.provider_name);
        providerNameView.setText(intent.getStringExtra("provider_name"));
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Any preference whose key differs from the rates key falls through to the signup URL.
        if(preference.getKey().equals(getString(R.string.pref_key_url_rates)))
            openWebSite(intent.getStringExtra("url_rates"));
        else
            openWebSite(intent.getStringExtra("url_signup"));
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the page opens.
        return false;
    }

    /**
     * Static because it needs no fragment state: it starts WebViewActivity from the application
     * object, with the URL in the load_web_site extra.
     */
    private static void openWebSite(String s)
    {
        ValnorelApp zoiperapp = ValnorelApp.getInstance();
        Intent intent1 = new Intent(zoiperapp, WebViewActivity.class);
        intent1.putExtra("load_web_site", s);
        // Starting an activity from a non-Activity context like the application needs this
        // new-task flag on the intent.
        intent1.setFlags(0x10000000);
        zoiperapp.startActivity(intent1);
    }
}
