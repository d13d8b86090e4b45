/*
 * Maps remote-side call quality figures inherited from NetworkStats (interarrival jitter, loss
 * permil, round-trip time, total packets lost), plus two id links, to and from rows of the
 * remote_network_statistics table. copyFrom loads live values, fromCursor loads a stored row, and
 * toContentValues gives the values to insert or update.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

public class RemoteNetworkStatistics extends NetworkStats implements DbRecord {

    /**
     * Provider URI with remote_network_statistics appended, the same text as the table name.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "remote_network_statistics");

    /**
     * The _id key has no field: toContentValues leaves it out so SQLite assigns it, and fromCursor
     * does not read it.
     */
    public static final String[] COLUMNS = {
            "_id",
            "native_dialer_id",
            "local_call_log_id",
            "current_interarrival_jitter_ms",
            "current_packets_lost_permil",
            "current_round_trip_time_ms",
            "total_packets_lost"
    };

    public ContentValues toContentValues() {

        final ContentValues contentValues = new ContentValues();

        contentValues.put("native_dialer_id", nativeDialerId);
        contentValues.put("local_call_log_id", localCallLogId);
        contentValues.put("current_interarrival_jitter_ms", currentInterarrivalJitterMs);
        contentValues.put("current_packets_lost_permil", currentPacketsLostPermil);
        contentValues.put("current_round_trip_time_ms", currentRoundtripTimeMs);
        contentValues.put("total_packets_lost", totalPacketsLost);
        return contentValues;
    }

    @Override
    public void fromCursor(Cursor cursor) {

        final ContentValues contentValues = new ContentValues();
        // The cursor must already sit on a row; a column missing from the projection or holding
        // NULL leaves its field unchanged.
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        Integer valueInt = contentValues.getAsInteger("native_dialer_id");
        if (valueInt != null) nativeDialerId = valueInt;

        valueInt = contentValues.getAsInteger("local_call_log_id");
        if (valueInt != null) localCallLogId = valueInt;

        // Read as Long and narrowed by intValue, which keeps the low 32 bits, so 4294967296 reads
        // back as 0.
        Long valueLong = contentValues
                .getAsLong("current_interarrival_jitter_ms");
        if (valueLong != null) currentInterarrivalJitterMs = valueLong.intValue();

        valueLong = contentValues.getAsLong("current_packets_lost_permil");
        if (valueLong != null) currentPacketsLostPermil = valueLong.intValue();

        valueLong = contentValues.getAsLong("current_round_trip_time_ms");
        if (valueLong != null) currentRoundtripTimeMs = valueLong.intValue();

        valueLong = contentValues.getAsLong("total_packets_lost");
        if (valueLong != null) totalPacketsLost = valueLong.intValue();
    }

    /**
     * Copies the four measurements. nativeDialerId and localCallLogId keep their values.
     */
    public void copyFrom(NetworkStats stats) {
        // Names differ slightly here: getRoundtripTimeMs fills currentRoundtripTimeMs, which is
        // stored under current_round_trip_time_ms.
        currentRoundtripTimeMs = stats.getRoundtripTimeMs();
        currentInterarrivalJitterMs = stats.getInterarrivalJitterMs();
        totalPacketsLost = stats.getTotalPacketsLost();
        currentPacketsLostPermil = stats.getPacketsLostPermil();
    }

    public static void createTable(SQLiteDatabase db) {

        // IF NOT EXISTS makes repeat calls no-ops, so edits to this schema skip an existing table;
        // the measurements default to 0 and the id links accept NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                "remote_network_statistics" + " ( " +
                "_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "native_dialer_id" + " INTEGER," +
                "local_call_log_id" + " INTEGER," +
                "current_interarrival_jitter_ms" + " INTEGER NOT NULL DEFAULT 0," +
                "current_packets_lost_permil" + " INTEGER NOT NULL DEFAULT 0," +
                "current_round_trip_time_ms" + " INTEGER NOT NULL DEFAULT 0," +
                "total_packets_lost" + " INTEGER NOT NULL DEFAULT 0" +
                " );");
    }
}
