/*
 * Resolves caller details asynchronously and hands them to the cookie's listener. The first
 * completed query builds callerInfo from the cursor and the call-log row, then queues a follow-up
 * query whose cookie row has position 3. When that follow-up completes, releaser.release() runs.
 * The constructor sets none of callerInfo, queryUri, releaser or context, so they must be assigned
 * before a query completes.
 */
package valnorel;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

class CallerInfoQuery extends AsyncQueryHandler {
    CallerInfo callerInfo;
    Uri queryUri;
    Releaser releaser;
    Context context;

    @Override
    protected Handler createHandler(Looper looper) {
        return super.createHandler(looper);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        CallLogRow callLog = (CallLogRow) cookie;
        if (callLog != null) {
            // Position 3 marks the follow-up query queued below; its completion only releases and
            // does not notify the listener.
            if (callLog.position == 3) {
                releaser.release();
                return;
            }

            if (callerInfo == null) {
                // Throws if context or queryUri is still null, because the cursor cannot be turned
                // into a CallerInfo without them.
                if (context == null || queryUri == null) {
                    throw new CallerInfoAsyncQuery.BadQueryException("Bad context or query uri, or CallerInfoAsyncQuery already released.");
                }

                callerInfo = CallerInfo.fromCursor(context, queryUri, cursor);
                if (!TextUtils.isEmpty(callLog.number)) {
                    // Keeps any name read from the cursor, and takes the call-log name only when
                    // it is not just the number repeated.
                    if (callerInfo.name == null && !callLog.number.equals(callLog.name)) {
                        callerInfo.name = callLog.name;
                    }
                    callerInfo.phoneNumber = callLog.number;
                }
                CallLogRow callLogRow = new CallLogRow();
                callLogRow.position = 3;
                // Queues the release marker through the same handler, so release happens after
                // this result has been delivered.
                startQuery(token, callLogRow, null, null, null, null, null);
            }

            // Also runs when callerInfo already existed, so later completions get the cached
            // result.
            if (callLog.entry != null) {
                callLog.entry.onResult(token, callLog.cookie, callerInfo);
            }
        }
    }

    protected CallerInfoQuery(Context context) {
        super(context.getContentResolver());
    }
}
