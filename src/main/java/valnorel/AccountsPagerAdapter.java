package valnorel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.voxsun.www.R;

/**
 * The two tabs of the account list: SIP accounts (position 0) and IAX accounts (position 1).
 */
public class AccountsPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final Fragment[] fragments = {new SipCallLogFragment(), new IaxCallLogFragment()};

    public AccountsPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * A fragment the manager restored after a restart takes the place of the one made here, so
     * getFragment always returns the list that is shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.pref_label_sip_account : R.string.pref_label_iax_account);
    }

    public Fragment getFragment(int position) {
        return fragments[position];
    }

    public Fragment[] getFragments() {
        return fragments;
    }
}
