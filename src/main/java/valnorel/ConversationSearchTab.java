/*
 * Search controller for conversations, registered under the tag "conversation_search", that
 * creates a RegularSearchFragment. On binding it passes the current search text to the fragment.
 * It also installs a touch listener that shows the dialpad button on the hosting MainActivity.
 */
package valnorel;

import android.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.valnorel.android.ui.MainActivity;

public class ConversationSearchTab extends SearchController {

    public ConversationSearchTab(FragmentManager manager) {
        super(manager);
    }

    public ConversationSearchTab(FragmentManager manager, BaseFragment<?> fragment) {
        super(manager, fragment);
    }

    @Override
    public String getTag() {
        return "conversation_search";
    }

    @Override
    protected BaseFragment<?> createFragment() {
        return new RegularSearchFragment();
    }

    @Override
    protected void bindFragment() {
        // The cast requires that the fragment held here is a SearchFragment.
        SearchFragment fragment = (SearchFragment) getFragment();
        fragment.setQueryString(searchText);
        fragment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((MainActivity)fragment.getActivity()).showDialpadFab();
                // Returning false leaves the touch unconsumed, so the fragment's own views still
                // receive it.
                return false;
            }
        });
    }

}
