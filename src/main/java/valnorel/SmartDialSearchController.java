package valnorel;

import android.app.FragmentManager;

/**
 * The search shown while the dialpad is open, under the tag "smartdial_search", which
 * SearchController.restore also matches.
 */
public class SmartDialSearchController extends SearchController {

    public SmartDialSearchController(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public SmartDialSearchController(FragmentManager fragmentManager, BaseFragment<?> initialFragment) {
        super(fragmentManager, initialFragment);
    }

    @Override
    public String getTag() {
        return "smartdial_search";
    }

    @Override
    protected BaseFragment<?> createFragment() {
        return new SmartDialSearchFragment();
    }

    @Override
    protected void bindFragment() {
        getFragment().setQueryString(searchText);
    }
}
