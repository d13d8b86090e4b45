/*
 * Supplies the four login tabs. Tab 0 comes from the base class's getLoginFragment, and tabs 1 to
 * 3 are fragments built once in the constructor and reused on every lookup.
 */
package valnorel;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Pager adapter for the main login tabs.
 */

public class MainTabsPagerAdapter extends LoginFragmentBase
{
	private AccountInfoFragment generalFragment;
	private ChooseProviderFragment accountFragment;
	private ProviderFragment aboutFragment;

	public MainTabsPagerAdapter(FragmentManager activityHost, Activity activity, LoginMainFragment loginFragment)
	{
		super(activityHost, loginFragment);
		generalFragment = new AccountInfoFragment();
		// The activity is cast to each fragment's listener type, so it must implement
		// NextClickListener and ProviderChoiceListener, or construction throws ClassCastException.
		generalFragment.setListener((AccountInfoFragment.NextClickListener) activity);
		accountFragment = new ChooseProviderFragment();
		accountFragment.setListener((ChooseProviderFragment.ProviderChoiceListener) activity);
		aboutFragment = new ProviderFragment();
	}

	@Override
	public Fragment getTabFragment(int tabId) {
		Fragment fragment = null;
		switch (tabId) {
			case 0:
				fragment =  getLoginFragment();
				break;
			case 1:
				fragment =  generalFragment;
				break;
			case 2:
				fragment =  accountFragment;
				break;
			case 3:
				fragment =  aboutFragment;
				break;
			default:
				break;
		}
		return fragment;
	}

	@Override
	public int getCount()
	{
		// Must match cases 0 to 3 in getTabFragment, since any other id yields null.
		return 4;
	}
}
