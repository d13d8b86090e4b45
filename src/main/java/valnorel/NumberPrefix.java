/*
 * Maps a number-rewriting setting built on NumberRewritingEntry to and from rows of the
 * number_prefix table. Inherited fields with unrelated names carry the columns: priority holds
 * account_id, hidden the strip flag, userName the characters to strip, and verified the rewriting
 * flag.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.valnorel.android.phone.ValnorelApp;

public class NumberPrefix extends NumberRewritingEntry {

    /**
     * Computed once when the class loads, from the app context, and wrapped in single quotes, so a
     * code DE becomes 'DE'.
     */
    public static final String DEFAULT_COUNTRY = "'" + CountryHelper.getCountryCode(ValnorelApp.getContext()) + "'";

    public static final String[] COLUMNS = {
            "id",
            "account_id",
            "enable_strip_dial_characters",
            "characters_to_strip",
            "enablen_number_rewriting",
            "number_routing_country",
            "number_rewriting_prefix"
    };

    public ContentValues toContentValues() {

        final ContentValues contentValues = new ContentValues();

        // The id column is omitted so SQLite assigns it on insert; account_id is NOT NULL in the
        // table.
        contentValues.put("account_id", priority);
        // The boolean flags are put as Boolean, which SQLite stores as 1 or 0.
        contentValues.put("enable_strip_dial_characters", hidden);
        contentValues.put("characters_to_strip", userName);
        contentValues.put("enablen_number_rewriting", verified);
        contentValues.put("number_routing_country", numberRewritingCountry);
        contentValues.put("number_rewriting_prefix", numberRewritingPrefix);
        return contentValues;
    }

    public void fromCursor(Cursor cursor) {

        final ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        // Unlike toContentValues this reads the key back into id. Each flag becomes true only for
        // the value 1, so 0 or 2 both give false; a missing column or NULL keeps the old value.
        Integer valueInt = contentValues.getAsInteger("id");
        if (valueInt != null) id = valueInt;

        valueInt = contentValues.getAsInteger("account_id");
        if (valueInt != null) priority = valueInt;

        valueInt = contentValues.getAsInteger("enable_strip_dial_characters");
        if (valueInt != null) hidden = valueInt == 1;

        String valueStr = contentValues.getAsString("characters_to_strip");
        if (valueStr != null) userName = valueStr;

        valueInt = contentValues.getAsInteger("enablen_number_rewriting");
        if (valueInt != null) verified = valueInt == 1;

        valueStr = contentValues.getAsString("number_routing_country");
        if (valueStr != null) numberRewritingCountry = valueStr;

        valueStr = contentValues.getAsString("number_rewriting_prefix");
        if (valueStr != null) numberRewritingPrefix = valueStr;
    }

    public static void createTable(SQLiteDatabase db) {

        // Only account_id is required beyond the key; the three text columns may hold NULL and the
        // two flags default to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                   "number_prefix" + " ( " +
                   "id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                   "account_id" + " INTEGER NOT NULL," +
                   "enable_strip_dial_characters" + " INTEGER NOT NULL DEFAULT 0," +
                   "characters_to_strip" + " VARCHAR(128)," +
                   "enablen_number_rewriting" + " INTEGER NOT NULL DEFAULT 0," +
                   "number_routing_country" + " VARCHAR(128)," +
                   "number_rewriting_prefix" + " VARCHAR(128)" +
                   " );");
    }
}
