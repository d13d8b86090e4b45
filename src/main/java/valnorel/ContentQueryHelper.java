package valnorel;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous queries of the call log for the recent-calls screens. The app's own log is always
 * read; the platform's log is read as well for source 2 (integration with the native call log on),
 * and the two are merged newest first. Results arrive on the thread that made the helper:
 * call lists through {@link QueryListener#handleCursor}, the unseen missed calls (for the badge)
 * through {@link QueryListener#onQueryComplete}. {@link #addEntry} writes a finished call into the
 * app's log.
 */
public class ContentQueryHelper extends AsyncQueryHandler {

    /**
     * Call log source that reads the app's own log only.
     */
    public static final int SOURCE_OWN = 1;
    /**
     * Call log source that reads the app's own log and the platform's.
     */
    public static final int SOURCE_OWN_AND_NATIVE = 2;

    private static final int TOKEN_CALLS = 1;
    private static final int TOKEN_MISSED = 2;
    private static final int TOKEN_MARK_SEEN = 3;

    private static final String MISSED_UNSEEN = CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE
            + " AND " + CallLog.Calls.NEW + " = 1";

    private final QueryListener listener;
    /**
     * The requests whose answers are still awaited. A new request replaces the previous one of its
     * kind, and answers to replaced or cancelled requests are dropped.
     */
    private PendingMerge pendingCalls;
    private PendingMerge pendingMissed;

    /**
     * Receives the query results.
     */
    public interface QueryListener {
        /**
         * The unseen missed calls, one row each. The helper closes the cursor afterwards.
         */
        void onQueryComplete(Cursor cursor);

        /**
         * The calls asked for by query, newest first. Returns true when the listener keeps the
         * cursor (and closes it itself); on false the helper closes it.
         */
        boolean handleCursor(Cursor cursor);
    }

    public ContentQueryHelper(ContentResolver contentResolver, QueryListener listener) {
        super(contentResolver);
        this.listener = listener;
    }

    /**
     * Asks for the unseen missed calls of the logs the user's setting integrates.
     */
    public void startQuery() {
        startMerge(TOKEN_MISSED, readSource(), CallLogColumns.getProjection(),
                MISSED_UNSEEN, null);
    }

    /**
     * Asks for the calls of the given source (1 own log, 2 own and platform log) and type (-1 all
     * types, else a CallLog.Calls type such as 3 for missed), made within the last dateLimit
     * milliseconds (0 for no limit).
     */
    public void query(int source, int type, long dateLimit) {
        final StringBuilder selection = new StringBuilder();
        final List<String> args = new ArrayList<>();
        if (type != -1) {
            selection.append(CallLog.Calls.TYPE).append(" = ?");
            args.add(String.valueOf(type));
        }
        if (dateLimit > 0) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(CallLog.Calls.DATE).append(" > ?");
            args.add(String.valueOf(System.currentTimeMillis() - dateLimit));
        }
        startMerge(TOKEN_CALLS, source, CallLogColumns.getProjection(),
                selection.length() > 0 ? selection.toString() : null,
                args.isEmpty() ? null : args.toArray(new String[args.size()]));
    }

    /**
     * Drops the requests still running; their answers are not delivered.
     */
    public void cancelQuery() {
        cancelOperation(TOKEN_CALLS);
        cancelOperation(TOKEN_MISSED);
        pendingCalls = null;
        pendingMissed = null;
    }

    /**
     * Marks the unseen missed calls as seen, in the app's log and, when integrated and allowed to
     * write the call log, in the platform's.
     */
    public void reset() {
        final ContentValues seen = new ContentValues();
        seen.put(CallLog.Calls.NEW, 0);
        startUpdate(TOKEN_MARK_SEEN, null, CallLogTable.CONTENT_URI, seen, MISSED_UNSEEN, null);
        if (readSource() == SOURCE_OWN_AND_NATIVE && ContextCompat.checkSelfPermission(
                ValnorelApp.getContext(), Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            startUpdate(TOKEN_MARK_SEEN, null, CallLog.Calls.CONTENT_URI, seen, MISSED_UNSEEN, null);
        }
    }

    private void startMerge(int token, int source, String[] nativeProjection, String selection,
                            String[] selectionArgs) {
        final PendingMerge merge = new PendingMerge(source == SOURCE_OWN_AND_NATIVE ? 2 : 1);
        // Recorded before the queries start, since a handler may answer them at once.
        if (token == TOKEN_CALLS) {
            pendingCalls = merge;
        } else {
            pendingMissed = merge;
        }
        startQuery(token, merge, CallLogTable.CONTENT_URI, CallLogColumns.getNamedProjection(),
                selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
        if (source == SOURCE_OWN_AND_NATIVE) {
            startQuery(token, merge, CallLog.Calls.CONTENT_URI, nativeProjection,
                    selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
        }
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        final PendingMerge merge = (PendingMerge) cookie;
        if (merge != pendingCalls && merge != pendingMissed) {
            CursorUtils.closeCursor(cursor);
            return;
        }
        merge.add(cursor);
        if (!merge.isComplete()) {
            return;
        }
        if (merge == pendingCalls) {
            pendingCalls = null;
        } else {
            pendingMissed = null;
        }
        final Cursor result = merge.merge();
        if (token == TOKEN_MISSED) {
            listener.onQueryComplete(result);
            CursorUtils.closeCursor(result);
        } else if (!listener.handleCursor(result)) {
            CursorUtils.closeCursor(result);
        }
    }

    /**
     * Writes a call that has just ended into the app's log (mark_local 1, unseen), then its
     * quality, codec and account into call_statistics and its audio statistics into the network
     * statistics tables, each linked by the new row's id. The values are taken now; the writing
     * runs on a background thread.
     */
    public static void addEntry(Context context, CallLogEntry entry) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, entry.number.toString());
        call.put(CallLog.Calls.DATE, entry.date);
        call.put(CallLog.Calls.DURATION, entry.duration);
        call.put(CallLog.Calls.TYPE, entry.callTypes[0]);
        call.put(CallLog.Calls.NEW, 1);
        call.put(CallLog.Calls.CACHED_NAME, entry.cachedName != null ? entry.cachedName.toString() : null);
        call.put(CallLog.Calls.CACHED_NUMBER_TYPE, entry.numberType);
        call.put(CallLog.Calls.CACHED_NUMBER_LABEL, entry.numberLabel != null ? entry.numberLabel.toString() : null);
        call.put(CallLog.Calls.NUMBER_PRESENTATION, entry.presentation);
        call.put(CallLog.Calls.COUNTRY_ISO, entry.countryIso);
        call.put("mark_local", 1);

        final ContentValues statistics = new ContentValues();
        statistics.put("net_quality", entry.networkQuality);
        statistics.put("codec", entry.codec != null ? entry.codec : "");
        statistics.put("account_id", entry.accountId);

        final NetworkStatistics input = new NetworkStatistics();
        if (entry.mediaStats != null) {
            input.copyFrom(entry.mediaStats);
        }
        final RemoteNetworkStatistics remote = new RemoteNetworkStatistics();
        if (entry.networkStats != null) {
            remote.copyFrom(entry.networkStats);
        }

        SessionCleaner.execute(new Runnable() {
            @Override
            public void run() {
                final Uri row = resolver.insert(CallLogTable.CONTENT_URI, call);
                final long id = row != null ? ContentUris.parseId(row) : -1;
                if (id < 0) {
                    Log2.error("ContentQueryHelper", "Call not written to the call log: " + entry.number);
                    return;
                }
                statistics.put("local_call_log_id", id);
                resolver.insert(CallStatisticsTable.CONTENT_URI, statistics);
                // The statistics records carry the call log id.
                input.setLocalCallLogId((int) id);
                remote.setLocalCallLogId((int) id);
                try {
                    final AccountDatabase database = AccountDatabase.getInstance();
                    database.insertNetworkStatistic(input);
                    database.insertRemoteNetworkStatistic(remote);
                } catch (SQLException e) {
                    Log2.error("ContentQueryHelper", "Call statistics not written: " + e);
                }
            }
        });
    }

    private static int readSource() {
        final Context context = ValnorelApp.getContext();
        final boolean integrated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_key_integrate_with_native_call_log), true);
        return integrated ? SOURCE_OWN_AND_NATIVE : SOURCE_OWN;
    }

    /**
     * Collects the answers of one request's queries and merges their rows by date, newest first.
     * A query that failed (for example without call log permission) adds no rows.
     */
    private static final class PendingMerge {
        final int expected;
        final List<Cursor> cursors = new ArrayList<>();
        int received;

        PendingMerge(int expected) {
            this.expected = expected;
        }

        void add(Cursor cursor) {
            received++;
            if (cursor != null) {
                cursors.add(cursor);
            }
        }

        boolean isComplete() {
            return received >= expected;
        }

        Cursor merge() {
            final List<Cursor> copies = new ArrayList<>();
            for (Cursor cursor : cursors) {
                copies.add(CursorUtils.copyCursor(cursor));
                CursorUtils.closeCursor(cursor);
            }
            final CursorUtils.RowCursor merged = new CursorUtils.RowCursor(CallLogColumns.getNamedProjection());
            final int[] next = new int[copies.size()];
            while (true) {
                // Takes the newest remaining row among the sources; column 2 is the date in every
                // projection.
                int newest = -1;
                long newestDate = Long.MIN_VALUE;
                for (int i = 0; i < copies.size(); i++) {
                    final Cursor copy = copies.get(i);
                    if (next[i] < copy.getCount()) {
                        copy.moveToPosition(next[i]);
                        final long date = copy.getLong(2);
                        if (newest == -1 || date > newestDate) {
                            newest = i;
                            newestDate = date;
                        }
                    }
                }
                if (newest == -1) {
                    break;
                }
                final Cursor source = copies.get(newest);
                source.moveToPosition(next[newest]++);
                final String[] columns = source.getColumnNames();
                final Object[] values = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    values[c] = CursorUtils.readValue(source, c);
                }
                merged.addRow(columns, values);
            }
            for (Cursor copy : copies) {
                CursorUtils.closeCursor(copy);
            }
            return merged;
        }
    }
}
