/*
 * Maps the call media counters inherited from MediaStats, plus two id links, to and from rows of
 * network_statistic_table through ContentValues and Cursor. A record is filled either from live
 * stats by copyFrom, which leaves the two id links alone, or from a stored row by fromCursor.
 * toContentValues then gives the values for an insert or update, and createTable sets up the table
 * with an autoincrement key and zero defaults.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

public class NetworkStatistics extends MediaStats implements DbRecord {

    /**
     * The provider's content URI with the segment network_statistics appended.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "network_statistics");

    /**
     * Column order matches createTable; the first entry, the autoincrement key, has no field here
     * and is neither written by toContentValues nor read by fromCursor.
     */
    public static final String[] COLUMNS = {
            "network_statistic_id",
            "native_dialer_id",
            "local_call_log_id",
            "total_input_packets",
            "total_input_bytes",
            "total_input_bytes_payload",
            "current_input_bitrate",
            "average_input_bitrate",
            "total_output_packets",
            "total_output_bytes",
            "total_output_bytes_payload",
            "current_output_bitrate",
            "average_output_bitrate",
            "current_input_loss_permill",
            "current_input_jitter_ms"
    };

    public ContentValues toContentValues() {

        final ContentValues contentValues = new ContentValues();

        // The key column is left out, so an insert lets SQLite assign network_statistic_id; every
        // other column is always put, so the DEFAULT 0 clauses never apply to rows inserted from
        // these values.
        contentValues.put("native_dialer_id", nativeDialerId);
        contentValues.put("local_call_log_id", localCallLogId);
        contentValues.put("total_input_packets", totalInputPackets);
        contentValues.put("total_input_bytes", totalInputBytes);
        contentValues.put("total_input_bytes_payload", totalInputPayloadBytes);
        contentValues.put("current_input_bitrate", currentInputBitrate);
        contentValues.put("average_input_bitrate", averageInputBitrate);
        contentValues.put("total_output_packets", totalOutputPackets);
        contentValues.put("total_output_bytes", totalOutputBytes);
        contentValues.put("total_output_bytes_payload", totalOutputPayloadBytes);
        contentValues.put("current_output_bitrate", currentOutputBitrate);
        contentValues.put("average_output_bitrate", averageOutputBitrate);
        contentValues.put("current_input_loss_permill", currentInputLossPermill);
        contentValues.put("current_input_jitter_ms", currentInputJitterMs);
        return contentValues;
    }

    @Override
    public void fromCursor(Cursor cursor) {

        final ContentValues contentValues = new ContentValues();
        // cursorRowToContentValues copies every column of the current row, so the cursor must
        // already sit on a row; a column absent from the projection, or holding NULL, gives null
        // from the getters and leaves its field unchanged.
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

        Integer valueInt = contentValues.getAsInteger("native_dialer_id");
        // A NULL id link therefore keeps whatever value the field held before, such as one set
        // before copyFrom.
        if (valueInt != null) nativeDialerId = valueInt;

        valueInt = contentValues.getAsInteger("local_call_log_id");
        if (valueInt != null) localCallLogId = valueInt;

        // The 64-bit value is narrowed by intValue, which keeps the low 32 bits: a stored
        // 4294967297 becomes 1 and 2147483648 becomes -2147483648.
        Long valueLong = contentValues.getAsLong("total_input_packets");
        if (valueLong != null) totalInputPackets = valueLong.intValue();

        valueLong = contentValues.getAsLong("total_input_bytes");
        if (valueLong != null) totalInputBytes = valueLong.intValue();

        valueLong = contentValues.getAsLong("total_input_bytes_payload");
        if (valueLong != null) totalInputPayloadBytes = valueLong.intValue();

        valueLong = contentValues.getAsLong("current_input_bitrate");
        if (valueLong != null) currentInputBitrate = valueLong.intValue();

        valueLong = contentValues.getAsLong("average_input_bitrate");
        if (valueLong != null) averageInputBitrate = valueLong.intValue();

        valueLong = contentValues.getAsLong("total_output_packets");
        if (valueLong != null) totalOutputPackets = valueLong.intValue();

        valueLong = contentValues.getAsLong("total_output_bytes");
        if (valueLong != null) totalOutputBytes = valueLong.intValue();

        valueLong = contentValues.getAsLong("total_output_bytes_payload");
        if (valueLong != null) totalOutputPayloadBytes = valueLong.intValue();

        valueLong = contentValues.getAsLong("current_output_bitrate");
        if (valueLong != null) currentOutputBitrate = valueLong.intValue();

        valueLong = contentValues.getAsLong("average_output_bitrate");
        if (valueLong != null) averageOutputBitrate = valueLong.intValue();

        // Loss and jitter are read as Integer like the two ids, not narrowed from Long.
        valueInt = contentValues.getAsInteger("current_input_loss_permill");
        if (valueInt != null) currentInputLossPermill = valueInt;

        valueInt = contentValues.getAsInteger("current_input_jitter_ms");
        if (valueInt != null) currentInputJitterMs = valueInt;
    }

    /**
     * Copies only the twelve counters. nativeDialerId and localCallLogId, which fill the two id
     * columns, keep their values.
     */
    public void copyFrom(MediaStats stats) {
        // Each MediaStats getter feeds the field of the same name, except the last two:
        // getInputLossPermill and getInputJitterMs fill the current loss and jitter fields.
        totalInputPackets = stats.getTotalInputPackets();
        totalInputBytes = stats.getTotalInputBytes();
        totalInputPayloadBytes = stats.getTotalInputPayloadBytes();
        currentInputBitrate = stats.getCurrentInputBitrate();
        averageInputBitrate = stats.getAverageInputBitrate();
        totalOutputPackets = stats.getTotalOutputPackets();
        totalOutputBytes = stats.getTotalOutputBytes();
        totalOutputPayloadBytes = stats.getTotalOutputPayloadBytes();
        currentOutputBitrate = stats.getCurrentOutputBitrate();
        averageOutputBitrate = stats.getAverageOutputBitrate();
        currentInputLossPermill = stats.getInputLossPermill();
        currentInputJitterMs = stats.getInputJitterMs();
    }

    public static void createTable(SQLiteDatabase db) {

        // IF NOT EXISTS makes repeated calls a no-op once the table exists, so a changed column
        // list here does not reach an existing database. The two id links are nullable, while
        // every counter is NOT NULL with default 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                   "network_statistic_table" + " ( " +
                   "network_statistic_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                   "native_dialer_id" + " INTEGER," +
                   "local_call_log_id" + " INTEGER," +
                   "total_input_packets" + " INTEGER NOT NULL DEFAULT 0," +
                   "total_input_bytes" + " INTEGER NOT NULL DEFAULT 0," +
                   "total_input_bytes_payload" + " INTEGER NOT NULL DEFAULT 0," +
                   "current_input_bitrate" + " INTEGER NOT NULL DEFAULT 0," +
                   "average_input_bitrate" + " INTEGER NOT NULL DEFAULT 0," +
                   "total_output_packets" + " INTEGER NOT NULL DEFAULT 0," +
                   "total_output_bytes" + " INTEGER NOT NULL DEFAULT 0," +
                   "total_output_bytes_payload" + " INTEGER NOT NULL DEFAULT 0," +
                   "current_output_bitrate" + " INTEGER NOT NULL DEFAULT 0," +
                   "average_output_bitrate" + " INTEGER NOT NULL DEFAULT 0," +
                   "current_input_loss_permill" + " INTEGER NOT NULL DEFAULT 0," +
                   "current_input_jitter_ms" + " INTEGER NOT NULL DEFAULT 0" +
                   " );");
    }
}
