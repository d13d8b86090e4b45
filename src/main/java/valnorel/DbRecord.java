package valnorel;

import android.database.Cursor;

/**
 * DB record which can fill itself from a database {@link android.database.Cursor} row
 */
public interface DbRecord {

    /**
     * Fills this record's fields from the cursor's current row
     * @param cursor with data
     */
    void fromCursor(Cursor cursor);
}
