/*
 * Looks up caller names for call log rows using two chained asynchronous queries, and hands each
 * result to the owning NotificationHelper as a missed-call notification. A query finished under
 * token -1 yields call log rows. Each row becomes a StatisticEntry, which rides as the cookie of a
 * phone lookup query started with token -2 through the owner's queryHandler. When that lookup
 * completes, the matched display name, if there is one, is set on the entry before the
 * notification is shown.
 */
package valnorel;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

class ContactQueryHandler extends AsyncQueryHandler {
    final NotificationHelper owner;

    public ContactQueryHandler(NotificationHelper owner, ContentResolver cr) {
        super(cr);
        this.owner = owner;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
        switch (token) {
            case -1:
                if (c == null) {
                    return;
                }
                // One lookup is started per row, so a cursor holding three calls queues three
                // lookups and later three notifications.
                while (c.moveToNext()) {
                    StatisticEntry statEntry = buildContactEntry(c);

                    owner.queryHandler.startQuery(
                            -2,
                            statEntry,
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, statEntry.uri),
                            NotificationHelper.CALLER_ID_PROJECTION, null, null,
                            CallLog.Calls.NUMBER);
                }
                c.close();
                break;
            case -2:
                if (c != null && cookie != null) {
                    StatisticEntry statEntry = (StatisticEntry) cookie;

                    // With no matching contact, the name keeps the null set in buildContactEntry,
                    // so the notification gets only the number.
                    if (c.moveToFirst()) {
                        statEntry.name =
                                c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }
                    owner.showMissedCallNotification(
                            statEntry.name, statEntry.uri, statEntry.label,
                            statEntry.bytes);
                    c.close();
                }
                break;
        }
    }

    private StatisticEntry buildContactEntry(Cursor cursor) {
        StatisticEntry entry = new StatisticEntry(this);

        entry.name = null;
        entry.uri = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
        entry.label = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
        entry.bytes = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));

        // A number that AppUtils.isValidValue rejects is stored as null instead of the raw column
        // text.
        if (!AppUtils.isValidValue(entry.uri)) {
            entry.uri = null;
        }

        return entry;
    }
}
