/*
 * Supplies the two settings pages to a pager. Position 0 gives NewInterfaceFragment and position 1
 * gives ThemesFragment; both are created once, in the constructor.
 */
package valnorel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SettingsPagerAdapter extends FragmentPagerAdapter {
    private NewInterfaceFragment newInterfaceFragment;
    private ThemesFragment themesFragment;

    public SettingsPagerAdapter(FragmentManager activity) {
        super(activity);
        newInterfaceFragment = new NewInterfaceFragment();
        themesFragment = new ThemesFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 returns null; a count of 2 keeps the pager within these
        // cases.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = newInterfaceFragment;
                break;

            case 1:
                fragment = themesFragment;
                break;

        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 2;
    }

}
