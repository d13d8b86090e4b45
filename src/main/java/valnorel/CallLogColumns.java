/*
 * Chooses the call-log column set by platform level and reads a few columns from a cursor built
 * with it. Below KitKat, the number presentation falls back to 1, and below Lollipop the country
 * ISO falls back to null.
 */
package valnorel;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogColumns {
    CallLogColumns() {
    }

    public static String[] getProjection() {
        if (VersionCheck.isAtLeastLollipop()) {
            return CallLogColumnsV3.PROJECTION;
        }
        if (VersionCheck.isAtLeastKitKat()) {
            return CallLogColumnsV2.PROJECTION;
        }
        return CallLogColumnsV1.PROJECTION;
    }

    public static String[] getNamedProjection() {
        return CallLogEntryColumns.PROJECTION;
    }

    public static int getNumberPresentation(Cursor cursor) {
        return VersionCheck.isAtLeastKitKat() ? cursor.getInt(8) : 1;
    }

    public static String getCountryIso(Cursor cursor) {
        return VersionCheck.isAtLeastLollipop() ? cursor.getString(9) : null;
    }

    public static Uri getCallUri(Cursor cursor) {
        int isMarked = cursor.getColumnIndex("mark_local");
        long id = cursor.getLong(0);
        // A cursor with a mark_local column comes from the app's own table, so the row id in
        // column 0 is appended to that table's URI. Otherwise it is appended to the platform call
        // log's URI.
        return isMarked == -1 ? ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id) : ContentUris.withAppendedId(CallLogTable.CONTENT_URI, id);
    }
}
