package valnorel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

abstract class LoginFragmentBase extends FragmentPagerAdapter implements LoginFragmentContract {

    private LoginMainFragment loginFragment;

    LoginFragmentBase(FragmentManager host, LoginMainFragment loginFragment) {
        super(host);
        this.loginFragment = loginFragment;
    }

    LoginMainFragment getLoginFragment() {
        return loginFragment;
    }

    /**
     * The fragment of a wizard page; page 0 is the login page.
     */
    public abstract Fragment getTabFragment(int tabId);

    @Override
    public Fragment getItem(int position) {
        return getTabFragment(position);
    }

    /**
     * Both wizard adapters fill the same pager and share the login page, so a page is known by its
     * fragment: the manager gives back the right fragment when the adapter is switched.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(getTabFragment(position));
    }
}
