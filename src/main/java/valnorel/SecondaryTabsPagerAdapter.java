/*
 * Supplies the four secondary login tabs. Tab 0 comes from the base class's getLoginFragment, and
 * tabs 1 to 3 are fragments created once here and returned unchanged on each lookup.
 */
package valnorel;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Pager adapter for the secondary login tabs.
 */

public class SecondaryTabsPagerAdapter extends LoginFragmentBase
{
	private HostnameFragment contactsFragment;
	private OptionalParametersFragment dialerFragment;
	private DetectionFragment historyFragment;

	public SecondaryTabsPagerAdapter(FragmentManager activityHost, Activity activity, LoginMainFragment loginFragment)
	{
		super(activityHost, loginFragment);
		contactsFragment = new HostnameFragment();
		// The activity is cast to three listener types, so it must implement HostnameListener,
		// OptionalParametersListener and DetectionListener, or the constructor throws
		// ClassCastException.
		contactsFragment.setListener((HostnameFragment.HostnameListener) activity);
		dialerFragment = new OptionalParametersFragment();
		dialerFragment.setListener((OptionalParametersFragment.OptionalParametersListener) activity);
		historyFragment = new DetectionFragment();
		historyFragment.setListener((DetectionFragment.DetectionListener) activity);
	}

	@Override
	public Fragment getTabFragment(int tabId) {
		Fragment fragment = null;
		switch (tabId) {
			case 0:
				fragment =  getLoginFragment();
				break;
			case 1:
				fragment =  contactsFragment;
				break;
			case 2:
				fragment =  dialerFragment;
				break;
			case 3:
				fragment =  historyFragment;
				break;
			// An id outside 0 to 3 returns null, so getCount must stay at 4.
			default:
				break;
		}
		return fragment;
	}

	@Override
	public int getCount()
	{
		return 4;
	}
}
