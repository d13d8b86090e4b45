package valnorel;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * The contacts of the phone, sorted by name, optionally narrowed by the list filter and, in search
 * mode, by the query.
 */
public class ContactListAdapter extends ContactListAdapterBase {

    private static final String[] PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };

    public ContactListAdapter(Context context) {
        super(context);
    }

    @Override
    public void onCursorLoaded(CursorLoader loader, long directoryId) {
        final String query = getQueryString();
        final Uri uri = isSearchMode() && !TextUtils.isEmpty(query)
                ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(query))
                : ContactsContract.Contacts.CONTENT_URI;
        loader.setUri(uri);
        loader.setProjection(PROJECTION);
        loader.setSelection(getFilter() != null ? getFilter().getContactsSelection() : null);
        loader.setSelectionArgs(null);
        loader.setSortOrder(ContactsContract.Contacts.SORT_KEY_PRIMARY);
    }

    /**
     * The lookup URI of the contact at the cursor's row.
     */
    public Uri getContactUri(int partition, Cursor cursor) {
        return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(2));
    }
}
