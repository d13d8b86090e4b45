/*
 * Supplies contact suggestions for an autocompleting recipients field. The Filter's
 * performFiltering runs query off the UI thread, publishResults swaps the result into entries and
 * notifies observers, and getView binds each Entry into the subclass's row layout. Depending on
 * queryType, query reads phone numbers through the provider's filter URI or SIP addresses through
 * a LIKE search on the data table, and it stops at preferredMaxResultCount rows. A picked
 * suggestion is inserted as its destination.
 */
package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drop-down of a recipients field: the address-book entries (phone numbers or SIP addresses)
 * whose name or value matches what was typed, at most the preferred count. A row's layout comes
 * from the subclass; it shows the name in android.R.id.title, the number or address in
 * android.R.id.text1 and its type in android.R.id.text2, where the layout has them.
 */
public abstract class ChipsAdapterBase extends BaseAdapter implements Filterable {
    public static final int QUERY_TYPE_SIP = 0;
    public static final int QUERY_TYPE_PHONE = 1;

    protected final Context context;
    private final LayoutInflater inflater;
    private final int preferredMaxResultCount;
    private final int queryType;
    /**
     * Only ever replaced as a whole by publishResults, so getCount, getItem and getView all read
     * one list from a single filter pass.
     */
    private List<Entry> entries = Collections.emptyList();

    /**
     * One suggestion: a contact's name, a number or SIP address, and its type label.
     */
    public static class Entry {
        public final String name;
        public final String destination;
        public final String label;

        Entry(String name, String destination, String label) {
            this.name = name;
            this.destination = destination;
            this.label = label;
        }

        @Override
        public String toString() {
            // Default string conversions of an entry give the number or address, not the name.
            return destination;
        }
    }

    public ChipsAdapterBase(Context context, int preferredMaxResultCount, int queryType) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.preferredMaxResultCount = preferredMaxResultCount;
        this.queryType = queryType;
    }

    protected abstract int getLayoutId();

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an entry from one filter result to the next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is offered and inflates the subclass layout only
        // otherwise.
        View view = convertView != null ? convertView : inflater.inflate(getLayoutId(), parent, false);
        Entry entry = getItem(position);
        setText(view, android.R.id.title, entry.name);
        setText(view, android.R.id.text1, entry.destination);
        setText(view, android.R.id.text2, entry.label);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty constraint, such as after the field is cleared, skips the
                // provider and gives an empty list.
                List<Entry> found = TextUtils.isEmpty(constraint)
                        ? Collections.<Entry>emptyList() : query(constraint.toString());
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values are treated as no results.
                entries = results.values != null ? (List<Entry>) results.values : Collections.<Entry>emptyList();
                // An empty result invalidates the data set so the drop-down closes; otherwise
                // observers only refresh the rows.
                if (entries.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The field receives the number or SIP address, not the contact's name.
                return ((Entry) resultValue).destination;
            }
        };
    }

    private List<Entry> query(String constraint) {
        List<Entry> found = new ArrayList<Entry>();
        Cursor cursor;
        try {
            if (queryType == QUERY_TYPE_PHONE) {
                // The provider matches the typed text against names and numbers, and
                // LIMIT_PARAM_KEY asks it for at most preferredMaxResultCount rows.
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI.buildUpon()
                        .appendPath(constraint)
                        .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(preferredMaxResultCount))
                        .build();
                cursor = context.getContentResolver().query(uri, new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL
                }, null, null, null);
            } else {
                // Any queryType other than phone is treated as SIP. The text is wrapped in
                // wildcards, so "ann" becomes "%ann%" and matches anywhere in the name or the
                // address, and rows are limited to the SIP address MIME type and sorted by name.
                String like = "%" + constraint + "%";
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
                        ContactsContract.CommonDataKinds.SipAddress.TYPE,
                        ContactsContract.CommonDataKinds.SipAddress.LABEL
                }, ContactsContract.Data.MIMETYPE + "=? AND (" + ContactsContract.Data.DISPLAY_NAME + " LIKE ? OR "
                        + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + " LIKE ?)",
                        new String[] { ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, like, like },
                        ContactsContract.Data.DISPLAY_NAME);
            }
        } catch (SecurityException e) {
            // Without contacts permission the query throws, and the field then shows no
            // suggestions instead of failing.
            Log2.log("ChipsAdapterBase", "No access to contacts: " + e);
            return found;
        }
        // The resolver can return null; this is treated as no matches.
        if (cursor == null) {
            return found;
        }
        try {
            // The size check caps the SIP results too, which pass no limit parameter. With a limit
            // of 5, the loop stops after the fifth entry even when the cursor holds more rows.
            while (cursor.moveToNext() && found.size() < preferredMaxResultCount) {
                // Columns 0 to 3 follow the projection order, and getTypeLabel turns the type code
                // plus custom label into display text such as "Mobile".
                String label = queryType == QUERY_TYPE_PHONE
                        ? ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                                cursor.getInt(2), cursor.getString(3)).toString()
                        : ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(context.getResources(),
                                cursor.getInt(2), cursor.getString(3)).toString();
                found.add(new Entry(cursor.getString(0), cursor.getString(1), label));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return found;
    }

    private static void setText(View row, int id, String text) {
        // Ids missing from the layout, or views that are not TextViews, are skipped, so a row
        // layout may leave out any of the three fields.
        View view = row.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
