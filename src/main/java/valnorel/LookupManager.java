package valnorel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.voxsun.www.R;

/**
 * Answers LookupRequests off the main thread: the number of the newest outgoing call in the app's
 * call log and, when integrated with it, the platform's call log (only readable with the call log
 * permission).
 */
public class LookupManager {

    private static final String[] PROJECTION = {CallLog.Calls.NUMBER, CallLog.Calls.DATE};
    private static final String OUTGOING = CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE;

    public void submit(final LookupRequest request) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return findLastOutgoingNumber(request.context);
            }

            @Override
            protected void onPostExecute(String number) {
                request.callback.onResult(number);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String findLastOutgoingNumber(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri ownLog = CallLogTable.CONTENT_URI.buildUpon().appendPath("limit").appendPath("1").build();
        String number = "";
        long date = Long.MIN_VALUE;

        final String[] own = readNewest(resolver, ownLog);
        if (own != null) {
            number = own[0];
            date = Long.parseLong(own[1]);
        }
        final boolean integrated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_key_integrate_with_native_call_log), true);
        if (integrated) {
            final Uri nativeLog = CallLog.Calls.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "1").build();
            final String[] platform = readNewest(resolver, nativeLog);
            if (platform != null && Long.parseLong(platform[1]) > date) {
                number = platform[0];
            }
        }
        return number;
    }

    /**
     * Number and date of the newest outgoing call at the URI, or null when there is none or the
     * log cannot be read.
     */
    private static String[] readNewest(ContentResolver resolver, Uri uri) {
        final Cursor cursor;
        try {
            cursor = resolver.query(uri, PROJECTION, OUTGOING, null, CallLog.Calls.DATE + " DESC");
        } catch (RuntimeException e) {
            // No permission for the platform's log, or no provider route.
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                return null;
            }
            return new String[]{cursor.getString(0), String.valueOf(cursor.getLong(1))};
        } finally {
            cursor.close();
        }
    }
}
