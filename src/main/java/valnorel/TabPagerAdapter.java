package valnorel;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Pages of the main screen: one per tab, each showing the fragment its tab makes.
 */
public class TabPagerAdapter extends PagerAdapterBase {

    private final BaseTab[] tabs;

    public TabPagerAdapter(FragmentManager fragmentManager, BaseTab[] tabs) {
        super(fragmentManager);
        this.tabs = tabs;
    }

    public BaseTab getTab(int position) {
        return tabs[position];
    }

    @Override
    public Fragment getItem(int position) {
        return tabs[position].createFragment();
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    /**
     * Icon of the page's tab in the tab strip.
     */
    public int getPageIcon(int position) {
        return tabs[position].getIconResource();
    }
}
