/*
 * Base for search modes that place one search fragment in the main frame under a subclass-defined
 * tag. show swaps in that fragment: it removes a remembered fragment that no longer matches the
 * tag, reuses one already in the manager or creates one, then lets the subclass bind it before
 * committing. create picks a mode from the current tab and the smart-dial lock, and restore
 * rebuilds a controller from a saved tag, handing it any fragment still held under that tag.
 */
package valnorel;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.voxsun.www.R;

public abstract class SearchController {
    protected String searchText;
    private FragmentManager fragmentManager;
    private BaseFragment<?> fragment;

    public SearchController( FragmentManager theFragmentManager ) {
        this.fragmentManager = theFragmentManager;
    }

    public SearchController( FragmentManager theFragmentManager, BaseFragment<?> theInitialFragment ) {
        this.fragmentManager = theFragmentManager;
        this.fragment = theInitialFragment;
    }

    public void show( boolean isLaterDeletion, String theSearchText ) {
        searchText = theSearchText;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Later deletion fades the fragment in; otherwise it appears without a transition.
        if( isLaterDeletion ) {
            transaction.setCustomAnimations( android.R.animator.fade_in, 0 );
        } else {
            transaction.setTransition( FragmentTransaction.TRANSIT_NONE );
        }

        // A remembered fragment that differs from the one now registered under this tag is removed
        // in the same transaction.
        if( fragment != null && fragment != fragmentManager.findFragmentByTag( getTag() ) ) {
            transaction.remove( fragment );
        }

        fragment = (BaseFragment<?>)fragmentManager.findFragmentByTag( getTag() );
        if( fragment == null ) {
            fragment = createFragment();
            transaction.add( R.id.main_frame, fragment, getTag() );
        } else {
            transaction.show( fragment );
        }
        fragment.setHasOptionsMenu( false );
        fragment.setSearchMode( true );

        // bindFragment runs before the commit, so subclasses bind the fragment object while the
        // transaction is pending and can read the searchText set above.
        bindFragment();
        transaction.commit();
    }

    public BaseFragment<?> getFragment() {
        return fragment;
    }

    /**
     * Removes the remembered fragment through the given manager, which may differ from the one
     * held since construction; the field keeps its reference.
     */
    public void hide( FragmentManager theFragmentManager ) {
        FragmentTransaction transaction = theFragmentManager.beginTransaction();

        if( fragment != null ) {
            transaction.remove( fragment );
        }

        transaction.commit();
    }

    protected abstract void bindFragment();

    protected abstract BaseFragment<?> createFragment();

    public abstract String getTag();

    public static SearchController create( FragmentManager theFragmentManager, BaseTab theCurrentTab, boolean isSmartDialLocked ) {
        if( theCurrentTab instanceof ConversationsTab ) {
            return new ConversationSearchTab( theFragmentManager );
        } else if( isSmartDialLocked ) {
            return new SmartDialSearchController( theFragmentManager );
        } else {
            return new RegularSearchController( theFragmentManager );
        }
    }

    public static SearchController restore( FragmentManager theFragmentManager, String theState ) {
        SearchController result = null;
        // An unknown state string leaves the result null; a missing fragment under the tag gives a
        // controller with no initial fragment.
        switch( theState ) {
            case "smartdial_search":
                BaseFragment<?> inactiveSD = (BaseFragment<?>)theFragmentManager.findFragmentByTag( theState );
                result = new SmartDialSearchController( theFragmentManager, inactiveSD );
                break;
            case "regular_search":
                BaseFragment<?> inactiveRS = (BaseFragment<?>)theFragmentManager.findFragmentByTag( theState );
                result = new RegularSearchController( theFragmentManager, inactiveRS );
                break;
            case "conversation_search":
                BaseFragment<?> inactiveCS = (BaseFragment<?>)theFragmentManager.findFragmentByTag( theState );
                result = new ConversationSearchTab( theFragmentManager, inactiveCS );
                break;
        }
        return result;
    }
}
