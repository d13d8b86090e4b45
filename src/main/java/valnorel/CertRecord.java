/*
 * Converts a certificate string and its id to and from rows of cert_table through ContentValues
 * and Cursor, and creates that table.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database record for a stored certificate
 */
public class CertRecord extends BaseRecord {

    public static final String[] COLUMNS = {
            "cert_id",
            "cert",
    };

    public CertRecord() {
        super();
    }

    public ContentValues toContentValues() {

        final ContentValues contentValues = new ContentValues();

        // -1 marks a record without an id yet
        if (id != -1) {
            // The int field starts at 0, so a record never given an id is written with cert_id 0.
            contentValues.put("cert_id", id);
        } else {
            // A NULL key lets SQLite's AUTOINCREMENT choose the id on insert.
            contentValues.putNull("cert_id");
        }
        contentValues.put("cert", cert);
        return contentValues;
    }

    public void fromCursor(Cursor cursor) {

        final ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        // Only cert is read back, and cert_id is left as it was; a missing or NULL column keeps
        // the old string.
        String valueStr = contentValues.getAsString("cert");
        if (valueStr != null) cert = valueStr;
    }

    public static void createTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                "cert_table" + " ( " +
                "cert_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "cert" + " VARCHAR(1024) NOT NULL" +
                " );");
    }
}
