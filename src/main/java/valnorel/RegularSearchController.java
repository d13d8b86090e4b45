/*
 * Search controller for regular search: the base class places a RegularSearchFragment under the
 * "regular_search" tag, and bindFragment passes it the current search text and a touch listener.
 */
package valnorel;

import android.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.valnorel.android.ui.MainActivity;

public class RegularSearchController extends SearchController {

    public RegularSearchController( FragmentManager theFragmentManager ) {
        super( theFragmentManager );
    }

    public RegularSearchController( FragmentManager theFragmentManager, BaseFragment<?> theInitialFragment ) {
        super( theFragmentManager, theInitialFragment );
    }

    @Override
    public String getTag() {
        return "regular_search";
    }

    @Override
    protected BaseFragment<?> createFragment() {
        return new RegularSearchFragment();
    }

    @Override
    protected void bindFragment() {
        final SearchFragment searchFragment = (SearchFragment)getFragment();
        searchFragment.setQueryString( searchText );
        // Any touch on the search results asks the hosting activity, cast to MainActivity, to show
        // the dialpad button; returning false lets the fragment handle the touch as usual.
        searchFragment.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                ((MainActivity)searchFragment.getActivity()).showDialpadFab();
                return false;
            }
        } );
    }
}
