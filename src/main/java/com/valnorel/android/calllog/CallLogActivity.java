/*
 * Hosts a two-page ViewPager with an all-calls list and a missed-calls list, with a ViewPagerTabs
 * header kept in step with the pager's scroll callbacks. The pager adapter records the fragment it
 * creates or restores for each page in activity fields. refreshCallLog and the delete-all menu
 * item work through those fields. The delete-all item is visible only while the all-calls adapter
 * has rows, and choosing it opens a confirmation dialog. Every resume triggers a call-log sync.
 */
package com.valnorel.android.calllog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.voxsun.www.R;
import com.valnorel.android.tabs.ViewPagerTabs;

import valnorel.CallLogFragment;
import valnorel.CallLogFragmentFactory;
import valnorel.CallLogAdapter;
import valnorel.CallLogSyncHelper;
import valnorel.ClearCallLogDialog;
import valnorel.DialogFragmentBase;
import valnorel.DrawableTinter;
import valnorel.PagerAdapterBase;
import valnorel.ThemeHelper;
import valnorel.TouchTrackingActivity;
import android.support.v7.app.ActionBar;

public class CallLogActivity extends TouchTrackingActivity implements ViewPager.OnPageChangeListener {

    /**
     * Set by getItem and by instantiateItem for page 0; refreshCallLog uses it.
     */
    private CallLogFragment allCallsFragment;
    private CallLogFragment missedCallsFragment;
    /**
     * Set only in instantiateItem, so it always holds the fragment actually attached to page 0;
     * the menu reads it.
     */
    private CallLogFragment allCallsInstance;
    private String[] tabTitles;
    private ViewPagerTabs tabsView;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The three pager callbacks are forwarded unchanged, so the tab strip follows drags and
        // selection.
        tabsView.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        tabsView.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabsView.onPageScrollStateChanged(state);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.call_log_options, menu);
        DrawableTinter.applyTint(menu.findItem(R.id.delete_all_id).getIcon(), R.drawable.ic_call_log_delete);
        // Returning true makes the menu show; visibility is adjusted later in
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.delete_all_id);
        // Until page 0 has been instantiated, the item keeps its inflated visibility.
        if (allCallsInstance != null && item != null) {
            final CallLogAdapter adapter = allCallsInstance.getAdapter();
            // The item is hidden when the adapter is missing or empty.
            item.setVisible(adapter != null && !adapter.isEmpty());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.delete_all_id:
                confirmClearCallLog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_activity);
        // The window background is cleared, leaving the layout to draw the background.
        getWindow().setBackgroundDrawable(null);
        setSupportActionBar((Toolbar) findViewById(R.id.call_log_toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setElevation(0);
        }

        // The titles are indexed by page position; getPageTitle reads them.
        tabTitles = new String[2];
        tabTitles[0] = getString(R.string.call_log_all_title);
        tabTitles[1] = getString(R.string.call_log_missed_title);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.call_log_pager_id);
        if (viewPager != null) {
            viewPager.setAdapter(new CallLogPagerAdapter(getFragmentManager()));
            // A limit of 2 with only two pages keeps both fragments alive, so refreshCallLog can
            // reach both.
            viewPager.setOffscreenPageLimit(2);
            viewPager.addOnPageChangeListener(this);

            tabsView = (ViewPagerTabs) findViewById(R.id.lists_pager_header);
            if (tabsView != null) {
                tabsView.setViewPager(viewPager);
            }

            // The pager opens on the all-calls page.
            viewPager.setCurrentItem(0);
        }
        ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sync is requested on every return to the screen, not only the first.
        CallLogSyncHelper.triggerSync();
    }

    public void refreshCallLog() {
        // Each fragment is checked for null, since it exists only after the pager has created it.
        if (allCallsFragment != null) {
            allCallsFragment.applyPendingRefresh();
        }

        if (missedCallsFragment != null) {
            missedCallsFragment.applyPendingRefresh();
        }
    }

    private void confirmClearCallLog() {
        final DialogFragmentBase clearCallLogConfirmationDialog = new ClearCallLogDialog();
        // Title, cancel button and message are set here; the dialog is then shown through the
        // activity's fragment manager.
        clearCallLogConfirmationDialog.builder()
                .setTitle(getString(R.string.clear_call_log_confirmation_title))
                .setNegativeButton(getString(R.string.button_cancel))
                .setMessage(getString(R.string.clear_call_log_confirmation_message));

        clearCallLogConfirmationDialog.show(getFragmentManager());
    }


    public class CallLogPagerAdapter extends PagerAdapterBase {

        public CallLogPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * A fresh fragment is made each time the pager asks, and the matching field is updated to
         * it.
         */
        @Override
        public Fragment getItem(final int position) {
            final CallLogFragment result;
            switch (position) {
                case 0:
                    allCallsFragment = CallLogFragmentFactory.createDefault();
                    result = allCallsFragment;
                    break;
                case 1:
                    // 3 is the missed call type
                    missedCallsFragment = CallLogFragmentFactory.createWithFilter(3);
                    result = missedCallsFragment;
                    break;
                default:
                    // Only positions 0 and 1 exist, matching getCount.
                    throw new IllegalStateException("No fragment at position " + position);
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the manager already holds rather than calling
            // getItem, so the fields are overwritten with whatever comes back.
            final CallLogFragment fragment = (CallLogFragment) super.instantiateItem(container, position);
            if (position == 0) {
                allCallsInstance = fragment;
                allCallsFragment = fragment;
            } else if (position == 1) {
                missedCallsFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Indexed by position, so it relies on tabTitles having the two entries set in
            // onCreate.
            return tabTitles[position];
        }
    }
}
