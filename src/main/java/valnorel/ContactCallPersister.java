/*
 * Keeps per-contact call counts in the contact_call table through the database supplied by
 * DatabaseAccess. incrementCount reads the current count, then either updates it by one or inserts
 * a new row. getList reads every row back as ContactCallRecord objects. SQL errors in increments
 * and reads are logged and swallowed, so callers see no change or an empty list rather than an
 * exception.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.List;

class ContactCallPersister extends DatabaseAccess<ContactCallRecord> {
    public void incrementCount(ContactCallRecord contactCallRecord) {
        try {
            String[] projection = { "call_count" };
            String wherePart = "contact_id = " + contactCallRecord.getContactId();
            // Only call_count is read, and only the first matching row is used.
            Cursor c = this.getDatabase().query("contact_call", projection, wherePart, null, null, null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                int crtCount = c.getInt(0);
                c.close();

                // update
                ContentValues values = new ContentValues();
                values.put("contact_id", contactCallRecord.getContactId());
                // contact_id is written back unchanged alongside the new count.
                values.put("call_count", crtCount + 1);
                this.getDatabase().update("contact_call", values, wherePart, null);
            } else {
                c.close();
                // insert
                ContentValues values = new ContentValues();
                // The inserted row carries only contact_id, so its call_count takes the table's
                // default for that column.
                values.put("contact_id", contactCallRecord.getContactId());

                this.getDatabase().insertOrThrow("contact_call", null, values);
            }

        } catch (SQLException e) {
            Log2.error("ContactCallPersister","Failed to add new contact call" + e);
        }
    }
    public void deleteCount(ContactCallRecord contactCallRecord)
    {
        String wherePart = "contact_id = " + contactCallRecord.getContactId();

        // Removes every row for the contact. Neither this nor deleteAll is inside an SQLException
        // handler, so their failures reach the caller.
        this.getDatabase().delete("contact_call",wherePart,null);
    }
    public List<ContactCallRecord> getList() {
        List<ContactCallRecord> records = new ArrayList<ContactCallRecord>();

        try {
            String[] projection = { "contact_id", "call_count" };
            Cursor c = this.getDatabase().query("contact_call", projection, null, null, null, null, null);

            // The cursor starts before the first row, so moveToNext visits each row in turn; the
            // count check only skips the loop for an empty table.
            if (c.getCount() > 0) {
                while(c.moveToNext()) {
                    long contactId = c.getLong(0);
                    int callCount = c.getInt(1);

                    records.add(new ContactCallRecord(contactId,callCount));
                }
            }

            c.close();
        } catch (SQLException e) {
            Log2.error("ContactCallPersister", "Failed to get call list" +e);
        }

        return records;
    }

    public void deleteAll() {
        this.getDatabase().delete("contact_call", null, null);
    }
}
