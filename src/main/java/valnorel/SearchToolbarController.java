/*
 * Keeps a search field layout and a host toolbar in step: it expands, collapses, shows or hides
 * the search layout and sets the toolbar's visibility from what the host reports. The expanded
 * state survives recreation through saveState and restoreState, which share one bundle key. Hiding
 * without visible search waits for the layout's hide animation before removing the toolbar.
 */
package valnorel;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.valnorel.android.widget.SearchEditTextLayout;

public class SearchToolbarController {

    private ToolbarHost host;

    private SearchEditTextLayout searchLayout;

    public SearchToolbarController(ToolbarHost host, SearchEditTextLayout searchLayout) {
        this.host = host;
        this.searchLayout = searchLayout;
    }

    public void showSearch() {
        if (!host.isSearchVisible()) {
            searchLayout.expandSearch(true,true);
        }
    }

    public void collapseSearch() {
        if (searchLayout.isExpanded()) {
            searchLayout.collapse(true);
        }

        if (searchLayout.isHidden()) {
            searchLayout.animateShow();
        }

        if (host.shouldShowToolbar()) {
            setToolbarHidden(false);
        } else {
            setToolbarHidden(true);
        }
    }

    public void saveState(Bundle bundle) {
        bundle.putBoolean("key_action_bar_is_expanded", searchLayout.isExpanded());
    }

    public void restoreState(Bundle bundle) {
        // A bundle without the key reads as false, so the layout is collapsed if expanded; both
        // branches pass false where collapseSearch and showSearch pass true.
        if (bundle.getBoolean("key_action_bar_is_expanded")) {
            if (!searchLayout.isExpanded()) {
                searchLayout.expandSearch(false,true);
            }
        } else if (searchLayout.isExpanded()) {
            searchLayout.collapse(false);
        }
    }

    public void refreshSearchState() {
        if(host.isSearchVisible()) {
            setToolbarHidden(false);

            // Inline search keeps the layout visible and expanded in place; otherwise the layout
            // is only animated back into view.
            if (host.isInlineSearch()) {
                if (searchLayout.isHidden()) {
                    searchLayout.setVisible(true);
                }

                if(!searchLayout.isExpanded()){
                    searchLayout.expandSearch(false,false);
                }

                setToolbarHidden(false);
            }else{
                searchLayout.animateShow();
            }
        }
    }

    public void startHide(){
        // With search visible the toolbar is removed at once; otherwise animationListener removes
        // it when the hide animation ends or is cancelled, so it ends hidden either way.
        if(host.isSearchVisible()){
            setToolbarHidden(true);
        }else {
            searchLayout.animateHide(animationListener);
        }
    }

    private final ViewAnimations.AnimationListener animationListener = new ViewAnimations.AnimationListener() {

        @Override
        public void onAnimationEnd() {
            setToolbarHidden(true);
        }

        @Override
        public void onAnimationCancelled() {
            setToolbarHidden(true);
        }
    };

    private void setToolbarHidden(boolean shouldBeHidden) {
        // GONE takes the toolbar out of the layout rather than leaving blank space.
        host.getToolbar().setVisibility(shouldBeHidden ? View.GONE : View.VISIBLE);
    }

    public interface ToolbarHost {
        boolean isSearchVisible();
        boolean isInlineSearch();
        Toolbar getToolbar();
        boolean shouldShowToolbar();
    }
}
