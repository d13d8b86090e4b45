/*
 * Shows call-log rows in a list. Query results arrive in handleCursor, which hands the adapter the
 * cursor from CursorUtils.copyCursor, closes the incoming one, shows or hides the empty view and,
 * if flagged, scrolls to the top. Filter type, row limit and date limit come from the arguments or
 * saved state and go into each query. Content observers, a new permission grant and a changed
 * source preference only set needsRefresh. The reload itself happens in applyPendingRefresh, which
 * onResume calls. Expanding a row animates its height, elevation and action-strip alpha.
 */
package valnorel;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.voxsun.www.R;
import com.valnorel.android.calllog.CallLogActivity;
import com.valnorel.android.util.EmptyContentView;
import android.annotation.TargetApi;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutCompat;

/**
 *         Displays a list of call log entries, optionally limited by call type, entry count and date.
 */
public class CallLogFragment extends ListFragment implements View.OnClickListener,
        EmptyContentView.OnActionClickListener, CallLogAdapter.CursorListener, CallLogAdapter.RowListener,
        ContentQueryHelper.QueryListener{
    
    /**
     * Matched in onRequestPermissionsResult to pick out the READ_CALL_LOG request.
     */
    private static final int READER_PERMISSION_REQUEST_CODE = 1;
    
    /**
     * Delivers observer callbacks and the posted scroll-to-top.
     */
    private final Handler handler = new Handler();
    /**
     * Both observers are the same class and only mark the data stale.
     */
    private final ContentObserver callLogObserver = new CallLogObserver();
    private final ContentObserver contactsObserver = new CallLogObserver();
    private CallLogAdapter adapter;
    private ContentQueryHelper queryHandler;
    /**
     * When true, the next delivered cursor triggers a scroll to row 0, and the flag is then
     * cleared.
     */
    private boolean scrollToTopPending;
    /**
     * Loader 0 is destroyed once this flag and hasLoadedData are both true.
     */
    private boolean loaderStarted;
    private boolean hasLoadedData;
    /**
     * -1 shows all calls and 3 shows missed calls. updateEmptyView throws for any other value.
     */
    private int filterType = -1;
    private long dateLimit = 0;
    private boolean showFooter = false;
    private EmptyContentView emptyView;
    private boolean hadPermission = false;
    private int logLimit = -1;
    private boolean permissionPending = false;
    private KeyguardManager keyguardManager;
    /**
     * Set by the observers, by a permission grant and by a source change; cleared only in
     * applyPendingRefresh.
     */
    private boolean needsRefresh = false;
    private View footerView;
    /**
     * 1 or 2, as returned by resolveCallLogSource.
     */
    private int callLogSource = 1;
    /**
     * The animation values below are read from resources once, in onCreate.
     */
    private float expandedTranslationZ;
    private int fadeInDuration;
    private int fadeOutDuration;
    private int fadeStartDelay;
    private int expandCollapseDuration;
    
    @Override
    public void onQueryComplete(Cursor data) {
    }
    
    @Override
    public boolean handleCursor(Cursor c) {
        // With no live activity, the adapter and views are left untouched and false is returned.
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }
        Cursor wrappedCursor = CursorUtils.copyCursor(c);
        // The incoming cursor is closed right after the copy, so the adapter holds only the cursor
        // returned by copyCursor.
        CursorUtils.closeCursor(c);
        adapter.setLoading(false);
        adapter.changeCursor(wrappedCursor);
        // A null cursor and an empty cursor are both treated as having no rows.
        final boolean hasData = wrappedCursor != null && wrappedCursor.getCount() > 0;
        if (emptyView != null) {
            emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        }
        invalidateOptionsMenu();
        if (scrollToTopPending) {
            final ListView listView = getListView();
            // A far-scrolled list first jumps to row 5 so the smooth scroll stays short. For
            // example, if row 40 is first visible, it jumps to 5 and then glides to 0.
            if (listView.getFirstVisiblePosition() > 5) {
                listView.setSelection(5);
            }
            // The smooth scroll runs in a later handler pass, so the activity is checked again in
            // case it finished in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    listView.smoothScrollToPosition(0);
                }
            });
            scrollToTopPending = false;
        }
        // Lets destroyLoaderIfDone tear down the loader started in onStart.
        hasLoadedData = true;
        destroyLoaderIfDone();
        return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayoutCompat view = (LinearLayoutCompat) inflater.inflate(R.layout.call_log_fragment, container, false);
        view.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
        // The first query starts here. queryHandler and callLogSource were set in onCreate, which
        // runs earlier.
        queryCallLog(filterType, dateLimit);
        emptyView = (EmptyContentView) view.findViewById(R.id.empty_list_view);
        emptyView.setImage(R.drawable.empty_call_log);
        emptyView.setActionClickedListener(this);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        if (VersionCheck.isAtLeastLollipop()) {
            enableNestedScrolling(listView);
        }
        listView.setEmptyView(view.findViewById(R.id.empty_list_view));
        listView.setItemsCanFocus(true);
        updateFooter();
        // The adapter was created in onCreate.
        setListAdapter(adapter);
        // Chooses the text from permission state and filterType, so a filter other than -1 or 3
        // throws here.
        updateEmptyView(filterType);
    }
    
    /**
     * Before the view exists, this only stores the flag, and onViewCreated adds the footer later.
     */
    public void setShowFooter(boolean show) {
        showFooter = show;
        updateFooter();
    }
    
    /**
     * Records the row's height before its content changes. On the next pre-draw it reads the new
     * height, pins the row back to the old one and animates between them.
     */
    @Override
    public void onRowExpanded(View view) {
        final int startingHeight = view.getHeight();
        final CallLogViewHolder views = (CallLogViewHolder) view.getTag();
        ViewTreeObserver treeObserver = getListView().getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (treeObserver.isAlive()) {
                    treeObserver.removeOnPreDrawListener(this);
                }
                // For example, going from 72 px to 200 px gives a distance of 128, a base of 72
                // and isExpand true, so the height runs from 72 up to 200.
                final int endingHeight = view.getHeight();
                final int distance = Math.abs(endingHeight - startingHeight);
                final int baseHeight = Math.min(endingHeight, startingHeight);
                final boolean isExpand = endingHeight > startingHeight;
                // Pinning to the old height keeps the first drawn frame from jumping to the final
                // size.
                view.getLayoutParams().height = startingHeight;
                if (!isExpand) {
                    // On collapse, the actions are forced visible so their fade-out shows. The
                    // animation end hides them.
                    views.actionsView.setVisibility(View.VISIBLE);
                }
                if (isExpand) {
                    views.actionsView.setAlpha(0f);
                    views.actionsView.animate().setStartDelay(fadeStartDelay).alpha(1f).setDuration(fadeInDuration).start();
                } else {
                    views.actionsView.setAlpha(1f);
                    views.actionsView.animate().alpha(0f).setDuration(fadeOutDuration).start();
                }
                view.requestLayout();
                animateRowExpansion(view, views.rowView, views.actionsView, distance, baseHeight, isExpand);
                // Returning false skips this draw, so the frame at the new height is never shown
                // before the animation starts.
                return false;
            }
        });
    }
    
    @Override
    public View findItemViewByUri(Uri callUri) {
        ListView listView = getListView();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastVisiblePosition - firstVisiblePosition; ++i) {
            View child = listView.getChildAt(i);
            if (child == null) {
                continue;
            }
            CallLogViewHolder viewHolder = (CallLogViewHolder) child.getTag();
            if (viewHolder == null || !callUri.equals(viewHolder.callUri)) {
                continue;
            }
            return child;
        }
        return null;
    }
    
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.call_log_listview_footer_id:
                openCallLogActivity();
                break;
        }
    }
    
    @Override
    public void onActionClicked() {
        // Nothing is requested when there is no activity or the permission is already held. The
        // runtime request is only made on M and above.
        if (getActivity() == null || hasCallLogPermission(getActivity())) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, READER_PERMISSION_REQUEST_CODE);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first permission under this request code counts. It just flags a
        // refresh, which onResume carries out.
        if (requestCode != READER_PERMISSION_REQUEST_CODE
                || grantResults.length < 1
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        needsRefresh = true;
    }
    
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Saved state is read first, but readArguments runs after it and overrides filter type,
        // log limit and date limit whenever arguments exist. In that case only showFooter survives
        // from saved state.
        if (state != null) {
            filterType = state.getInt("filter_type");
            logLimit = state.getInt("log_limit");
            dateLimit = state.getLong("date_limit");
            showFooter = state.getBoolean("show_footer");
        }
        readArguments();
        Activity activity = getActivity();
        ContentResolver resolver = activity.getContentResolver();
        Resources resources = getResources();
        String countryCode = CountryHelper.getCountryCode(activity);
        adapter = CallLogAdapter.create(activity, this, new ContactLookup(activity, countryCode), this);
        adapter.setLogLimit(logLimit);
        // Must follow the adapter's creation. With the preference at its default, the source goes
        // from the initial 1 to 2, so needsRefresh is set and the first onResume reloads.
        refreshCallLogSource();
        queryHandler = new ContentQueryHelper(activity.getContentResolver(), this);
        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // The observers are registered with descendants, and onDestroy unregisters them.
        // Unregistering callLogObserver once covers both call-log URIs.
        resolver.registerContentObserver(CallLog.CONTENT_URI, true, callLogObserver);
        resolver.registerContentObserver(CallLogTable.CONTENT_URI, true, callLogObserver);
        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        setHasOptionsMenu(true);
        callLogSource = resolveCallLogSource();
        expandedTranslationZ = resources.getDimension(R.dimen.call_log_expanded_translation_z);
        fadeInDuration = resources.getInteger(R.integer.call_log_actions_fade_in_duration);
        fadeOutDuration = resources.getInteger(R.integer.call_log_actions_fade_out_duration);
        fadeStartDelay = resources.getInteger(R.integer.call_log_actions_fade_start);
        expandCollapseDuration = resources.getInteger(R.integer.call_log_expand_collapse_duration);
    }
    
    @Override
    public void onStart() {
        // Loader 0 is destroyed by destroyLoaderIfDone once data has arrived.
        getLoaderManager().initLoader(0, null, new CallLogLoaderFactory.LoaderCallbacks(getActivity()));
        loaderStarted = true;
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        final boolean canReadCallLog = hasCallLogPermission(getActivity());
        // hadPermission starts false, so the first resume with the permission held always flags a
        // refresh. Permission granted while away (for example in settings) does the same.
        if (!hadPermission && canReadCallLog) {
            needsRefresh = true;
            updateEmptyView(filterType);
        } else {
            adapter.refreshState();
        }
        hadPermission = canReadCallLog;
        refreshCallLogSource();
        applyPendingRefresh();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putInt("filter_type", filterType);
        outState.putInt("log_limit", logLimit);
        outState.putLong("date_limit", dateLimit);
        outState.putBoolean("show_footer", showFooter);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        adapter.collapseExpandedRows();
        adapter.setPaused(true);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        onStopCleanup();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.collapseExpandedRows();
        // Dropping the cursor here releases the adapter's data before the observers are removed.
        adapter.changeCursor(null);
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(callLogObserver);
        resolver.unregisterContentObserver(contactsObserver);
    }
    
    public void applyPendingRefresh() {
        // With needsRefresh set, the adapter applies its pending changes, a new query starts and
        // the flag is cleared. Otherwise the existing rows are only redrawn.
        if (needsRefresh) {
            adapter.applyPendingChanges();
            reloadCallLog();
            onStopCleanup();
            needsRefresh = false;
        } else {
            adapter.notifyDataSetChanged();
        }
    }
    
    public CallLogAdapter getAdapter() {
        return adapter;
    }
    
    private void invalidateOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }
    
    private void destroyLoaderIfDone() {
        if (hasLoadedData && loaderStarted) {
            loaderStarted = false;
            getLoaderManager().destroyLoader(0);
        }
    }
    
    /**
     * Isolates the Lollipop-only call. The caller checks the version first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableNestedScrolling(ListView listView) {
        listView.setNestedScrollingEnabled(true);
    }
    
    private void updateFooter() {
        if (!showFooter || getView() == null) {
            return;
        }
        // The footer is inflated once and reused. Removing it before adding it keeps a single copy
        // across repeated calls.
        if (footerView == null) {
            footerView = getActivity().getLayoutInflater().inflate(R.layout.call_log_listview_footer, getListView(), false);
            footerView.setOnClickListener(this);
        }
        ListView listView = getListView();
        listView.removeFooterView(footerView);
        listView.addFooterView(footerView);
        ViewUtils.applyListPadding(listView, getResources());
    }
    
    private void updateEmptyView(int callType) {
        if (!hasCallLogPermission(getActivity())) {
            emptyView.setDescription(R.string.permission_no_calllog);
            emptyView.setActionLabel(R.string.permission_single_turn_on);
        } else {
            int description;
            switch (callType) {
                case -1:
                    description = R.string.call_log_calls_empty;
                    break;
                case 3:
                    description = R.string.call_log_missed_empty;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected filter type in CallLogFragment: " + callType);
            }
            emptyView.setDescription(description);
            // A label of 0 is passed to the empty view when the permission is already held.
            emptyView.setActionLabel(0);
        }
    }
    
    private void queryCallLog(int type, long date) {
        queryHandler.query(callLogSource, type, date);
    }
    
    private boolean hasCallLogPermission(Context context) {
        // checkCallingOrSelfPermission also grants when the calling process holds the permission,
        // not only this app.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }
    
    private void animateRowExpansion(final View row, final View elevatedView, final View actionsView,
                                     final int distance, final int baseHeight, final boolean isExpand) {
        ValueAnimator animator;
        // Expanding runs the fraction from 0 to 1 and collapsing from 1 to 0. Each frame sets the
        // height to baseHeight + fraction × distance and the elevation to expandedTranslationZ ×
        // fraction.
        if (isExpand) {
            animator = ValueAnimator.ofFloat(0f, 1f);
        } else {
            animator = ValueAnimator.ofFloat(1f, 0f);
        }
        Rect visibleRegion = new Rect();
        row.getLocalVisibleRect(visibleRegion);
        final int listScrollDistance;
        // A clipped top (visible top > 0) gives a negative scroll that reveals the top. Otherwise
        // the list scrolls by the hidden part of the measured height. For example, 200 measured
        // and 120 visible scrolls by 80.
        if (visibleRegion.top > 0) {
            listScrollDistance = -visibleRegion.top;
        } else {
            int hiddenHeight = row.getMeasuredHeight() - visibleRegion.height();
            listScrollDistance = hiddenHeight;
        }
        final ListView listView = getListView();
        final ValueAnimator finalAnimator = animator;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int scrolledSoFar = 0;
            
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float fraction = (Float) finalAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
                layoutParams.height = (int) (baseHeight + fraction * distance);
                float translationZ = expandedTranslationZ * fraction;
                ViewCompat.setTranslationZ(elevatedView, translationZ);
                elevatedView.requestLayout();
                if (isExpand && listView != null) {
                    // Each frame scrolls only the difference from what was already scrolled. With
                    // a distance of 80, a fraction of 0.5 has scrolled 40 and 0.75 adds 20 more.
                    // This happens only while expanding.
                    int scrollDy = (int) (fraction * listScrollDistance) - scrolledSoFar;
                    listView.smoothScrollBy(scrollDy, 0);
                    scrolledSoFar += scrollDy;
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
                // Returning to WRAP_CONTENT lets the row resize itself after the animation.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (!isExpand) {
                    actionsView.setVisibility(View.GONE);
                } else {
                    // Forces full alpha in case the fade-in had not finished.
                    actionsView.setAlpha(1f);
                }
            }
        });
        animator.setDuration(expandCollapseDuration);
        animator.start();
    }
    
    private void openCallLogActivity() {
        Intent intent = new Intent(getActivity(), CallLogActivity.class);
        startActivity(intent);
    }
    
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt and Bundle.getLong give 0 for a missing key. Arguments from
            // CallLogFragmentFactory.create always carry all three keys.
            filterType = args.getInt("filter_type");
            logLimit = args.getInt("log_limit");
            dateLimit = args.getLong("date_limit");
        }
    }
    
    private void onStopCleanup() {
    }
    
    private void reloadCallLog() {
        // The loading flag is cleared again in handleCursor.
        adapter.setLoading(true);
        queryHandler.query(callLogSource, filterType, dateLimit);
    }
    
    private void refreshCallLogSource() {
        int prev = callLogSource;
        callLogSource = resolveCallLogSource();
        // The adapter is told the source every time, but a refresh is flagged only when the value
        // changed.
        adapter.setCallLogSource(callLogSource);
        if (prev != callLogSource) {
            needsRefresh = true;
        }
    }
    
    // 2 queries both the native and the app's call log, 1 only the app's
    private int resolveCallLogSource() {
        // When the preference is unset it reads as true, giving 2.
        boolean isIntegrated = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getActivity().getResources().getString(R.string.pref_key_integrate_with_native_call_log), true);
        return isIntegrated ? 2 : 1;
    }
    
    /**
     * Callbacks arrive through the fragment's handler and only mark the data stale. The reload
     * waits for the next applyPendingRefresh.
     */
    class CallLogObserver extends ContentObserver {
        public CallLogObserver() {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            needsRefresh = true;
        }
    }
}
