/*
 * A mutable contact row holding display data, photo, call count and selection state, plus a
 * comparator that orders entries by sortOrder and then by name.
 */
package valnorel;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.Comparator;

public class ContactEntry
{
    public String number;
    public String displayLabel;

    public String name;
    public String lookupKey;
    public Uri photoUri;
    public Drawable photo;
    public int callCount = 0;
    public long id;
    public Uri contactUri;
    public boolean selected = false;

    public int sortOrder = 0;

    /**
     * A single shared instance, so any change to its fields is seen by every user of EMPTY.
     */
    public static final ContactEntry EMPTY = new ContactEntry();

    public static class SortOrderComparator implements Comparator
    {

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareEntries((ContactEntry)lhs, (ContactEntry)rhs);
        }

        public int compareEntries(ContactEntry lhs, ContactEntry rhs)
        {
            // A lower sortOrder sorts first, for example 0 before 2. Ties fall back to name, which
            // must then be non-null.
            int result = lhs.sortOrder - rhs.sortOrder;

            if (result == 0)
            {
                result = lhs.name.compareTo(rhs.name);
            }

            return result;
        }

    }

}
