package valnorel;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.contacts.account.ContactListFilter;

import java.util.Locale;

/**
 * Base of the adapters of contact lists and contact searches. Rows come from one cursor (the
 * partition of the phone's own contacts) loaded by a CursorLoader the subclass sets up. A row
 * shows the name, the phone number when the cursor has one, the photo, and, with section headers
 * on, the first letter of the name above the first row of each letter. Columns are found by name,
 * so any contacts projection with display_name will do.
 */
public abstract class ContactListAdapterBase extends PartitionedCursorAdapter {

    private String queryString;
    private boolean searchMode;
    private boolean displayPhotos;
    private boolean quickContactEnabled = true;
    private boolean sectionHeaderDisplayEnabled;
    private ContactListFilter filter;

    public ContactListAdapterBase(Context context) {
        super(context);
        addPartition(new Partition(false, false));
    }

    /**
     * Sets up the loader for the given directory (0, the phone's contacts): URI, projection,
     * selection and order.
     */
    public abstract void onCursorLoaded(CursorLoader loader, long directoryId);

    /**
     * Shows the loaded rows; the adapter owns the cursor from now on and closes the one it
     * replaces.
     */
    public void changeCursor(Cursor cursor) {
        setCursor(0, cursor);
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setDisplayPhotos(boolean displayPhotos) {
        this.displayPhotos = displayPhotos;
    }

    /**
     * Whether a tap on a row's photo opens the contact card.
     */
    public void setQuickContactEnabled(boolean enabled) {
        this.quickContactEnabled = enabled;
    }

    public boolean isSectionHeaderDisplayEnabled() {
        return sectionHeaderDisplayEnabled;
    }

    public void setSectionHeaderDisplayEnabled(boolean enabled) {
        this.sectionHeaderDisplayEnabled = enabled;
    }

    public ContactListFilter getFilter() {
        return filter;
    }

    public void setFilter(ContactListFilter filter) {
        this.filter = filter;
    }

    @Override
    protected View newItemView(Context context, int partition, Cursor cursor, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
    }

    @Override
    protected void bindItemView(View view, int partition, Cursor cursor, int position) {
        bindView(view, partition, cursor, position);
    }

    /**
     * Fills a row from the cursor at its position.
     */
    protected void bindView(View view, int partition, Cursor cursor, int position) {
        final String name = getString(cursor, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
        final TextView nameView = (TextView) view.findViewById(R.id.contact_list_item_name);
        nameView.setText(name);

        final TextView numberView = (TextView) view.findViewById(R.id.contact_list_item_number);
        final String number = getString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (numberView != null) {
            numberView.setText(number);
            numberView.setVisibility(TextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
        }

        final QuickContactBadge photo = (QuickContactBadge) view.findViewById(R.id.contact_list_item_photo);
        if (photo != null) {
            photo.setVisibility(displayPhotos ? View.VISIBLE : View.GONE);
            photo.setClickable(quickContactEnabled);
            photo.assignContactUri(getContactLookupUri(cursor));
            if (displayPhotos) {
                final String photoUri = getString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                if (photoUri != null) {
                    photo.setImageURI(Uri.parse(photoUri));
                } else {
                    photo.setImageResource(R.drawable.img_no_image_automirrored);
                }
            }
        }

        final TextView header = (TextView) view.findViewById(R.id.contact_list_item_header);
        if (header != null) {
            final String letter = getSectionLetter(name);
            boolean show = sectionHeaderDisplayEnabled && !searchMode;
            if (show && cursor.getPosition() > 0) {
                // A header only where the letter changes from the row above.
                cursor.moveToPrevious();
                show = !letter.equals(getSectionLetter(
                        getString(cursor, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)));
                cursor.moveToNext();
            }
            header.setText(letter);
            header.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The value of the named column at the current row, or null when the cursor has no such
     * column.
     */
    protected static String getString(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * The contact of the row, from its lookup key and its contact id (contact_id in data rows,
     * _id in contact rows), or null when the cursor has no lookup key.
     */
    private static Uri getContactLookupUri(Cursor cursor) {
        final String lookupKey = getString(cursor, ContactsContract.Contacts.LOOKUP_KEY);
        if (lookupKey == null) {
            return null;
        }
        int idColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        if (idColumn < 0) {
            idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        }
        return idColumn >= 0 ? ContactsContract.Contacts.getLookupUri(cursor.getLong(idColumn), lookupKey) : null;
    }

    private static String getSectionLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        final char first = name.charAt(0);
        return Character.isLetter(first) ? String.valueOf(first).toUpperCase(Locale.getDefault()) : "#";
    }
}
