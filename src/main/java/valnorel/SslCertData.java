/*
 * Maps a per-domain certificate decision, the domain name with accepted and error flags, to and
 * from rows of ssl_cert_data_table through ContentValues and Cursor; createTable creates that
 * table.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class SslCertData {

    /**
     * The id key has no field: it is never written, so SQLite assigns it, and never read back.
     */
    public static final String[] COLUMNS = {
            "id",
            "domain_name",
            "is_accepted",
            "is_error",
    };

    private String domainName;
    private boolean accepted;
    private boolean error;

    public ContentValues toContentValues() {

        final ContentValues contentValues = new ContentValues();

        // domain_name is NOT NULL, so inserting these values with a null domainName fails; the
        // flags are put as Boolean and stored as 1 or 0.
        contentValues.put("domain_name", domainName);
        contentValues.put("is_accepted", accepted);
        contentValues.put("is_error", error);
        return contentValues;
    }

    public void fromCursor(Cursor cursor) {

        final ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        // Each flag is true only when its column holds 1; a missing or NULL column keeps the
        // current value, so a fresh object stays false.
        String valueStr = contentValues.getAsString("domain_name");
        if (valueStr != null) domainName = valueStr;

        Integer valueInt = contentValues.getAsInteger("is_accepted");
        if (valueInt != null) accepted = valueInt == 1;

        valueInt = contentValues.getAsInteger("is_error");
        if (valueInt != null) error = valueInt == 1;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public static void createTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                   "ssl_cert_data_table" + " ( " +
                   "id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                   "domain_name" + " VARCHAR(1024) NOT NULL," +
                   "is_accepted" + " INTEGER NOT NULL DEFAULT 0," +
                   "is_error" + " INTEGER NOT NULL DEFAULT 0" +
                   " );");
    }
}
