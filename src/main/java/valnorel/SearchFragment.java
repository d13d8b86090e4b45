package valnorel;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.voxsun.www.R;
import com.valnorel.android.util.EmptyContentView;

/**
 * Base of the search result lists shown over the main screen: phone numbers of contacts, one row
 * each. Picking a row hands its data URI to the listener. The list keeps clear
 * of the dialpad when the host shows it.
 */
public abstract class SearchFragment extends BaseFragment<ContactListAdapterBase> {

    /**
     * The screen the search is shown on.
     */
    public interface Listener {
        boolean isDialpadShown();

        /**
         * Height of the dialpad in pixels, 0 while there is none.
         */
        int getDialpadHeight();
    }

    private OnPhoneNumberPickerActionListener listener;
    private View.OnTouchListener touchListener;
    private EmptyContentView emptyView;

    public void setListener(OnPhoneNumberPickerActionListener listener) {
        this.listener = listener;
    }

    protected OnPhoneNumberPickerActionListener getListener() {
        return listener;
    }

    /**
     * Told about touches on the result list.
     */
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
        if (getListView() != null) {
            getListView().setOnTouchListener(touchListener);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    protected ContactListAdapterBase createAdapter() {
        final PhoneNumberListAdapter adapter = new PhoneNumberListAdapter(getActivity());
        adapter.setDisplayPhotos(true);
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView list = getListView();
        emptyView = (EmptyContentView) view.findViewById(R.id.empty_list_view);
        list.setEmptyView(emptyView);
        if (touchListener != null) {
            list.setOnTouchListener(touchListener);
        }
        setupEmptyView(emptyView);
        updatePosition(false);
    }

    /**
     * Fills the view shown when there are no results.
     */
    protected abstract void setupEmptyView(EmptyContentView emptyView);

    protected EmptyContentView getEmptyView() {
        return emptyView;
    }

    @Override
    protected void onItemSelected(int position, long id) {
        if (listener != null) {
            listener.onPickPhoneNumberAction(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id));
        }
    }

    /**
     * Keeps the last results above the dialpad while the host shows it. With animate the list
     * fades in at its new place.
     */
    public void updatePosition(boolean animate) {
        final Activity activity = getActivity();
        final ListView list = getListView();
        if (!(activity instanceof Listener) || list == null) {
            return;
        }
        final Listener host = (Listener) activity;
        final int bottom = host.isDialpadShown() ? host.getDialpadHeight() : 0;
        list.setPaddingRelative(list.getPaddingStart(), list.getPaddingTop(), list.getPaddingEnd(), bottom);
        list.setClipToPadding(bottom == 0);
        if (animate) {
            list.setAlpha(0f);
            list.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Phone numbers of contacts matching the query by name or number, or all numbers without a
     * query.
     */
    public static class PhoneNumberListAdapter extends ContactListAdapterBase {

        static final String[] PROJECTION = {
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.CONTACT_ID
        };

        public PhoneNumberListAdapter(Context context) {
            super(context);
        }

        @Override
        public void onCursorLoaded(CursorLoader loader, long directoryId) {
            final String query = getQueryString();
            if (TextUtils.isEmpty(query)) {
                loader.setUri(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                loader.setSortOrder(ContactsContract.Contacts.SORT_KEY_PRIMARY);
            } else {
                loader.setUri(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                        Uri.encode(query)));
                loader.setSortOrder(null);
            }
            loader.setProjection(PROJECTION);
            loader.setSelection(null);
            loader.setSelectionArgs(null);
        }
    }
}
