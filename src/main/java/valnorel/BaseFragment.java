package valnorel;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Base of the contact list and contact search fragments: a list (android:id/list in the view the
 * subclass makes) over a contacts adapter, filled by a loader the adapter sets up and reloaded when
 * the query changes. Item clicks reach the subclass with the position in the list's own rows; list
 * scrolling is reported to a host that implements OnListFragmentScrolledListener.
 */
public abstract class BaseFragment<T extends ContactListAdapterBase> extends ContactListClickFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {

    private static final int LOADER_ID = 0;

    private T adapter;
    private ListView listView;
    private String queryString;
    private boolean searchMode;
    private boolean quickContactEnabled = true;
    private boolean adjustSelectionBoundsEnabled;
    private boolean photoLoaderEnabled;
    private boolean sectionHeaderDisplayEnabled;
    private boolean visibleScrollbarEnabled;
    private boolean loaderStarted;

    /**
     * Makes the fragment's view; it must hold a ListView with the id android:id/list.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract T createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = createView(inflater, container);
        adapter = createAdapter();
        if (adapter != null) {
            configureAdapter();
        }
        listView = view != null ? (ListView) view.findViewById(android.R.id.list) : null;
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setOnScrollListener(this);
            listView.setVerticalScrollBarEnabled(visibleScrollbarEnabled);
            listView.setFastScrollEnabled(visibleScrollbarEnabled && sectionHeaderDisplayEnabled && !searchMode);
            // With adjusted bounds the selector stays behind the row, so section letters stay
            // readable while a row is pressed.
            listView.setDrawSelectorOnTop(!adjustSelectionBoundsEnabled);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        startLoading();
    }

    /**
     * Starts (or, once started, restarts) loading the rows.
     */
    protected void startLoading() {
        if (adapter == null) {
            return;
        }
        configureAdapter();
        if (loaderStarted) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
            loaderStarted = true;
        }
    }

    /**
     * Loads the rows again, for example after the contacts changed or access was granted.
     */
    public void reloadContacts() {
        if (isAdded() && adapter != null) {
            configureAdapter();
            getLoaderManager().restartLoader(LOADER_ID, null, this);
            loaderStarted = true;
        }
    }

    /**
     * The loader of the rows; by default a CursorLoader set up by the adapter.
     */
    protected Loader<Cursor> createLoader() {
        final CursorLoader loader = new CursorLoader(getActivity());
        adapter.onCursorLoaded(loader, 0);
        return loader;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    /**
     * Shows the loaded rows.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            adapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        final Activity activity = getActivity();
        if (activity instanceof OnListFragmentScrolledListener) {
            ((OnListFragmentScrolledListener) activity).onListFragmentScrollStateChange(scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        final Activity activity = getActivity();
        if (activity instanceof OnListFragmentScrolledListener) {
            ((OnListFragmentScrolledListener) activity).onListFragmentScroll(firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    public ListView getListView() {
        return listView;
    }

    public T getAdapter() {
        return adapter;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        if (adapter != null) {
            adapter.setSearchMode(searchMode);
        }
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Sets the search text; a change reloads the rows once the fragment is running.
     */
    public void setQueryString(String queryString) {
        if (TextUtils.equals(this.queryString, queryString)) {
            return;
        }
        this.queryString = queryString;
        if (adapter != null) {
            adapter.setQueryString(queryString);
            if (loaderStarted) {
                reloadContacts();
            }
        }
    }

    /**
     * Whether a tap on a contact's photo opens the contact card.
     */
    public void setQuickContactEnabled(boolean enabled) {
        this.quickContactEnabled = enabled;
    }

    public void setAdjustSelectionBoundsEnabled(boolean enabled) {
        this.adjustSelectionBoundsEnabled = enabled;
    }

    public void setPhotoLoaderEnabled(boolean enabled) {
        this.photoLoaderEnabled = enabled;
    }

    public boolean isSectionHeaderDisplayEnabled() {
        return sectionHeaderDisplayEnabled;
    }

    public void setSectionHeaderDisplayEnabled(boolean enabled) {
        this.sectionHeaderDisplayEnabled = enabled;
    }

    public void setVisibleScrollbarEnabled(boolean enabled) {
        this.visibleScrollbarEnabled = enabled;
    }

    private void configureAdapter() {
        adapter.setQueryString(queryString);
        adapter.setSearchMode(searchMode);
        adapter.setSectionHeaderDisplayEnabled(sectionHeaderDisplayEnabled);
        if (photoLoaderEnabled) {
            adapter.setDisplayPhotos(true);
        }
        adapter.setQuickContactEnabled(quickContactEnabled);
    }
}

/**
 * The click handling of BaseFragment, kept in a class without type parameters so that subclasses
 * extending BaseFragment without a type argument still override onItemClick and onItemLongClick.
 */
abstract class ContactListClickFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * A row was clicked: its position among the list's rows (headers not counted) and its id.
     */
    protected abstract void onItemSelected(int position, long id);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final int headers = parent instanceof ListView ? ((ListView) parent).getHeaderViewsCount() : 0;
        final int adjusted = position - headers;
        if (adjusted >= 0) {
            onItemSelected(adjusted, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
