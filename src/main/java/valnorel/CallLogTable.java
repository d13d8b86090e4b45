package valnorel;

import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

/**
 * The app's own call log (table call_log, served by ValnorelContentProvider). Its columns carry
 * the names of the system call log (android.provider.CallLog.Calls), so the same projections read
 * both; mark_local tells rows of this table from system ones.
 */
public class CallLogTable {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "call_log");

    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS call_log (" +
                " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "number VARCHAR(128)," +
                "date INTEGER NOT NULL DEFAULT 0," +
                "duration INTEGER NOT NULL DEFAULT 0," +
                "type INTEGER NOT NULL DEFAULT 0," +
                "new INTEGER NOT NULL DEFAULT 1," +
                "name VARCHAR(128)," +
                "numbertype INTEGER NOT NULL DEFAULT 0," +
                "numberlabel VARCHAR(128)," +
                "presentation INTEGER NOT NULL DEFAULT 1," +
                "countryiso VARCHAR(8)," +
                "geocoded_location VARCHAR(128)," +
                "photo_id INTEGER NOT NULL DEFAULT 0," +
                "is_read INTEGER NOT NULL DEFAULT 0," +
                "subscription_id VARCHAR(128)," +
                "mark_local INTEGER NOT NULL DEFAULT 1" +
                " );";
    }
}
