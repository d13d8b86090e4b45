/*
 * Runs a caller-info lookup on a background thread through Android's AsyncQueryHandler and reports
 * the result on the handler's thread. startCallerInfoQuery builds a phone-lookup URI from the
 * number, stores the context and URI in a new handler, and queues an INITIAL query whose
 * QueryCookie carries the listener and cookie. On completion, onQueryComplete builds a CallerInfo,
 * gives it to the listener, and queues a WRAPUP query that the worker sends straight back without
 * touching the provider. That reply calls release, which drops the handler's context, URI and
 * result. The handler reaches its owner only through a weak reference.
 */
package valnorel;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import android.support.annotation.RequiresApi;

public class CallerInfoAsyncQuery {

    private CallerInfoQueryHandler queryHandler;

    /**
     * The handler's fields are cleared before the handler is dropped. A later non-wrap-up
     * completion on the same handler then finds callerInfo, context and queryUri null and throws
     * BadQueryException.
     */
    private void release() {
        queryHandler.context = null;
        queryHandler.queryUri = null;
        queryHandler.callerInfo = null;

        queryHandler = null;
    }

    private void initQuery(Context context, Uri uri) {
        // Either value being null throws BadQueryException. It extends SQLException, so callers
        // are not forced to catch it.
        if (context == null || uri == null) {
            throw new BadQueryException("Bad context or query uri.");
        }

        queryHandler = new CallerInfoQueryHandler(context, this);
        queryHandler.context = context;
        queryHandler.queryUri = uri;
    }

    @RequiresApi(21)
    public static CallerInfoAsyncQuery startCallerInfoQuery(int token, Context context, CallerInfo callerInfo,
            CallerInfoListener listener, Object cookie) {

        Uri uri;
        // From Lollipop the enterprise filter URI is used. Older releases use the plain
        // phone-lookup filter URI.
        if (VersionCheck.isAtLeastLollipop()) {
            uri = ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI;
        } else {
            uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        }
        // The number becomes a path segment, which Uri.Builder encodes. The sip query parameter
        // carries "true" or "false" from NumberUtils.isSipUri.
        uri = uri.buildUpon().appendPath(callerInfo.phoneNumber).appendQueryParameter("sip", String
                .valueOf(NumberUtils.isSipUri(callerInfo.phoneNumber))).build();

        CallerInfoAsyncQuery query = new CallerInfoAsyncQuery();
        query.initQuery(context, uri);

        QueryCookie queryCookie = new QueryCookie();
        queryCookie.listener = listener;
        queryCookie.cookie = cookie;
        queryCookie.number = callerInfo.phoneNumber;
        queryCookie.queryType = QueryCookie.QUERY_TYPE_INITIAL;

        // Projection, selection, arguments and order are all null, so the provider returns its
        // default columns for the lookup.
        query.queryHandler.startQuery(token, queryCookie, uri, null, null, null, null);
        return query;
    }

    static class CallerInfoQueryHandler extends AsyncQueryHandler {
        private Context context;
        private Uri queryUri;
        private CallerInfo callerInfo;

        /**
         * Held weakly so that a pending wrap-up does not keep the query object alive. If the
         * object has been collected, release is skipped.
         */
        private WeakReference<CallerInfoAsyncQuery> owner;

        private CallerInfoQueryHandler(Context context, CallerInfoAsyncQuery query) {
            super(context.getContentResolver());
            owner = new WeakReference<>(query);
        }

        @Override
        protected Handler createHandler(Looper looper) {
            return new QueryWorkerHandler(looper);
        }

        @Override
        public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String orderBy) {

            super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            try {
                QueryCookie queryCookie = (QueryCookie) cookie;
                // A null cookie ends handling here, but the finally block still closes the cursor.
                if (queryCookie == null) {
                    return;
                }

                if (queryCookie.queryType == QueryCookie.QUERY_TYPE_WRAPUP) {
                    CallerInfoAsyncQuery query = owner.get();
                    if (query != null) {
                        query.release();
                    }
                    return;
                }

                boolean wrapUp = false;
                // callerInfo is built once per handler. A second non-wrap-up completion reports
                // the same object again and queues no new wrap-up.
                if (callerInfo == null) {
                    if (context == null || queryUri == null) {
                        throw new BadQueryException("Bad context or query uri, or CallerInfoAsyncQuery already released.");
                    }
                    callerInfo = CallerInfo.fromCursor(context, queryUri, cursor);

                    if (VersionCheck.isAtLeastLollipop()) {
                        CallerInfo ci = CallerInfo.lookupEnterpriseByNumber(context, queryCookie.number, callerInfo);
                        // lookupEnterpriseByNumber returns its argument when it does nothing, so
                        // comparing references detects a replacement.
                        if (ci != callerInfo) {
                            callerInfo = ci;
                        }
                    }

                    // The stored number is rebuilt from the originally queried number, the
                    // contact's normalized number and the country code. This replaces whatever
                    // fromCursor read from the row.
                    if (!TextUtils.isEmpty(queryCookie.number)) {
                        callerInfo.phoneNumber = NumberUtils.formatNumber(queryCookie.number,
                                callerInfo.normalizedNumber, CountryHelper.getCountryCode(context));
                    }
                    wrapUp = true;
                }

                if (queryCookie.listener != null) {
                    queryCookie.listener.onCallerInfoFound(token, queryCookie.cookie, callerInfo);
                }

                if (wrapUp) {
                    QueryCookie wrapUpCookie = new QueryCookie();
                    wrapUpCookie.queryType = QueryCookie.QUERY_TYPE_WRAPUP;
                    // Queued with a null URI, after the listener has the result: its reply
                    // releases the result, and a handler may deliver that reply at once.
                    startQuery(token, wrapUpCookie, null, null, null, null, null);
                }
            } finally {
                // The cursor is closed on every path, including the early returns and exceptions.
                // fromCursor may already have closed it, hence the isClosed check.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        public class QueryWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public QueryWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message message) {
                // Runs on the AsyncQueryHandler worker thread.
                WorkerArgs workerArgs = (WorkerArgs) message.obj;
                QueryCookie cookie = (QueryCookie) workerArgs.cookie;

                if (cookie == null) {
                    super.handleMessage(message);
                    return;
                }

                // INITIAL goes to the provider through the superclass. WRAPUP and CONTACT_PRELOAD
                // skip the query and post the same WorkerArgs back to the reply handler, so
                // onQueryComplete receives their cookie with no cursor. Any other query type gets
                // no reply at all.
                switch (cookie.queryType) {
                    case QueryCookie.QUERY_TYPE_INITIAL:
                        super.handleMessage(message);
                        break;

                    case QueryCookie.QUERY_TYPE_WRAPUP:
                    case QueryCookie.QUERY_TYPE_CONTACT_PRELOAD:
                        Message reply = workerArgs.handler.obtainMessage(message.what);
                        reply.obj = workerArgs;
                        // arg1 carries the operation kind that the reply side uses to route the
                        // message to onQueryComplete.
                        reply.arg1 = message.arg1;
                        reply.sendToTarget();
                        break;
                }
            }
        }

    }


    /**
     * Of these fields, only INITIAL queries fill listener, cookie and number. A wrap-up cookie
     * carries just its type.
     */
    static final class QueryCookie {
        public static final int QUERY_TYPE_INITIAL = 1;
        public static final int QUERY_TYPE_CONTACT_PRELOAD = 2;
        public static final int QUERY_TYPE_WRAPUP = 3;

        public CallerInfoListener listener;
        public Object cookie;
        public int queryType;

        public String number;

        private QueryCookie() {
        }
    }

    public interface CallerInfoListener {
        void onCallerInfoFound(int token, Object cookie, CallerInfo callerInfo);
    }

    public static class BadQueryException extends SQLException {
        public BadQueryException(String error) {
            super(error);
        }
    }

}
