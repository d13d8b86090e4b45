/*
 * Exposes one shared SQLite database, taken from the AccountDatabase singleton, through content
 * URIs covering message threads, conversation messages, error texts, statistics, accounts and the
 * call log. A static UriMatcher turns each URI into an integer code, and query, insert, delete and
 * update switch on that code to pick a table and build the WHERE clause. Path ids and fixed
 * message-type filters are prefixed to the caller's selection by two string helpers. After writes,
 * observers are told of changes to the affected thread URI and to the "simple" threads URI, which
 * simple-thread queries register for. An unmatched URI yields null from query and insert and 0
 * from delete and update.
 */
package com.valnorel.android.context.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnorel.android.phone.ValnorelApp;

import valnorel.AccountDatabase;
import valnorel.CallLogTable;
import valnorel.Log2;
import valnorel.MessagingDatabase;
import android.support.annotation.NonNull;

/**
 * Every operation fetches the database handle from the singleton per call, so the provider holds
 * no connection state of its own.
 */
public class ValnorelContentProvider extends ContentProvider {
	/**
	 * Evaluated once when the class loads, so later changes to the debug level do not toggle query
	 * logging.
	 */
	private final static boolean loggingEnabled = ValnorelApp.getDebugLevel()
			>= 2;

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.voxsun.www.provider");

	/**
	 * Shared by the draft-existence check in insert and by queryThreadId, which reads column 0 of
	 * the result as the thread id.
	 */
	private static final String[] threadIdProjection = { "thread_id" };

	/**
	 * Filled once in the static block; every CRUD method matches against it, so adding a route
	 * means adding both a code constant and an addURI call.
	 */
	private static final UriMatcher uriMatcher;

	private static final int SIMPLE_THREADS = 1;

	private static final int CONVERSATIONS = 3;

	private static final int CONVERSATION_ID = 4;

	private static final int DRAFT = 2;

	private static final int DRAFT_THREAD_ID = 11;

	private static final int INBOX = 5;

	private static final int OUTBOX = 9;

	private static final int QUEUED = 8;

	private static final int SEARCH = 16;

	private static final int THREADS = 13;

	private static final int THREAD_ID = 10;

	private static final int UNDELIVERED = 6;

	private static final int OBSOLETE_THREADS = 12;

	private static final int ERRORS = 14;

	private static final int ERRORS_THREAD = 15;

	private static final int MSG_BY_ID = 7;

	private static final int ACCOUNT = 18;

	private static final int CALL_STATISTICS = 17;

	private static final int NETWORK_STATISTICS = 19;

	private static final int REMOTE_NETWORK_STATISTICS = 23;

	private static final int CALL_LOG = 20;

	private static final int CALL_LOG_LIMIT = 21;

	private static final int CALL_LOG_ID = 22;

	static {
		// NO_MATCH is the root code, so URIs outside the table fall through every switch and take
		// its default result.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.voxsun.www.provider",
				"threads/simple", SIMPLE_THREADS);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/draft", DRAFT);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations", CONVERSATIONS);
		// "#" matches only digits, so the literal segments "draft", "inbox", "undelivered",
		// "queued", "outbox" and "search" still reach their own codes.
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/#", CONVERSATION_ID);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/inbox", INBOX);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/undelivered", UNDELIVERED);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/msgId/#", MSG_BY_ID);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/queued", QUEUED);
		uriMatcher.addURI("com.voxsun.www.provider", "conversations/outbox",
				OUTBOX);

		// messaging
		uriMatcher.addURI("com.voxsun.www.provider", "threads/#", THREAD_ID);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/draft/#", DRAFT_THREAD_ID);
		uriMatcher.addURI("com.voxsun.www.provider",
				"threads/obsolete", OBSOLETE_THREADS);
		uriMatcher.addURI("com.voxsun.www.provider", "threads", THREADS);
		uriMatcher.addURI("com.voxsun.www.provider", "errors", ERRORS);
		uriMatcher.addURI("com.voxsun.www.provider",
				"errors/#", ERRORS_THREAD);
		uriMatcher.addURI("com.voxsun.www.provider",
				"conversations/search", SEARCH);

		// statistics
		uriMatcher.addURI("com.voxsun.www.provider",
				"call_statistics", CALL_STATISTICS);
		uriMatcher.addURI("com.voxsun.www.provider",
				"account", ACCOUNT);
		uriMatcher.addURI("com.voxsun.www.provider",
				"network_statistics", NETWORK_STATISTICS);
		uriMatcher.addURI("com.voxsun.www.provider",
				"remote_network_statistics", REMOTE_NETWORK_STATISTICS);

		// call log
		uriMatcher.addURI("com.voxsun.www.provider",
				"call_log", CALL_LOG);
		// The trailing number is passed to SQLite as the LIMIT clause by query, e.g.
		// ".../call_log/limit/20" returns at most 20 rows.
		uriMatcher.addURI("com.voxsun.www.provider",
				"call_log/limit/#", CALL_LOG_LIMIT);
		uriMatcher.addURI("com.voxsun.www.provider",
				"call_log/#", CALL_LOG_ID);
	}

	@Override
	public boolean onCreate() {
		// No database is opened here; the singleton supplies it lazily on each request.
		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		Cursor acc = null;
		AccountDatabase database = AccountDatabase.getInstance();
		SQLiteDatabase db = database.getDatabase();

		if (loggingEnabled) {
			Log2.debug("ValnorelContentProvider", " - query : uri="
					+ uri + " path="
					+ uri.getPath() + " match="
					+ uriMatcher.match(uri));
		}

		switch (uriMatcher.match(uri)) {
			case SIMPLE_THREADS:
				acc = db.query("im_thread", projection, selection,
						selectionArgs, null, null, sortOrder);
				// Registering the notification URI lets list cursors refresh when
				// notifySimpleThreadsChanged fires after a write.
				Context context = getContext();
				if (context != null) {
					acc.setNotificationUri(context
							.getContentResolver(), uri);
				}
				break;

			case THREAD_ID:
				acc = db.query("im_thread", projection,
						buildIdSelection(uri, "_id",
								selection), selectionArgs, null, null,
						sortOrder);
				break;

			case CALL_LOG_ID:
				acc = db.query("call_log", projection,
						buildIdSelection(uri, "_id",
								selection), selectionArgs, null, null,
						sortOrder);
				break;

			case ERRORS_THREAD:
				acc = db.query("im_error", projection,
						buildIdSelection(uri, "_id",
								selection), selectionArgs, null, null,
						sortOrder);
				break;

			case CONVERSATIONS:
				acc = db.query("im_conversation", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case CONVERSATION_ID:
				// Here the path number is a thread id, not a row id: ".../conversations/7" selects
				// every message with thread_id = 7.
				acc = db.query("im_conversation", projection,
						buildIdSelection(uri, "thread_id",
								selection), selectionArgs, null, null,
						sortOrder);
				context = getContext();
				if (context != null) {
					acc.setNotificationUri(context
							.getContentResolver(), uri);
				}
				break;

			// ".../conversations/msgId/42" selects the single message row whose _id is 42, the
			// same form buildMessageUri returns after an insert.
			case MSG_BY_ID:
				acc = db.query("im_conversation",
						projection, buildIdSelection(uri, "_id",
								selection),
						selectionArgs, null, null, sortOrder);
				break;

			case DRAFT:
				// The message type filter comes first and the caller's selection is ANDed after
				// it, e.g. "type=3 AND address=?".
				selection = appendSelection("type=3", selection);
				acc = db.query("im_conversation", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case INBOX:
				selection = appendSelection("type=1", selection);
				acc = db.query("im_conversation", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case UNDELIVERED:
				selection = appendSelection("(type=5 OR type=6)",
						selection);
				acc = db.query("im_conversation", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case QUEUED:
				selection = appendSelection("type=6", selection);
				acc = db.query("im_conversation", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case SEARCH:
				// The caller's projection, selection and sort order are ignored; the column set
				// and order are fixed.
				final String pattern = uri.getQueryParameter("pattern");
				// the pattern is bound as arguments so quotes in it cannot break the statement
				acc = db.query("im_conversation",
						new String[] { "thread_id", "address",
								"message", "_id" },
						"message LIKE ? OR message LIKE ? OR message LIKE ?",
						new String[] { "%" + pattern + "%", pattern + "%",
								"%" + pattern },
						null, null, "thread_id ASC, date DESC");
				break;

			case CALL_STATISTICS:
				acc = db.query("call_statistics_table", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case ACCOUNT:
				acc = db.query("account", projection, selection,
						selectionArgs, null, null, sortOrder);
				break;

			case CALL_LOG:
				acc = db.query("call_log", projection, selection,
						selectionArgs, null, null, sortOrder);
				break;

			case CALL_LOG_LIMIT:
				// The last segment is used verbatim as the limit string.
				String lastPathSegment = uri.getLastPathSegment();
				acc = db.query("call_log", projection, selection,
						selectionArgs, null, null, sortOrder,
						lastPathSegment);
				break;

			case NETWORK_STATISTICS:
				acc = db.query("network_statistic_table", projection,
						selection, selectionArgs, null, null, sortOrder);
				break;

			case REMOTE_NETWORK_STATISTICS:
				acc = db.query("remote_network_statistics",
						projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
		}
		return acc;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		// Returns null for every URI, so no MIME type is advertised.
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		AccountDatabase database = AccountDatabase.getInstance();
		SQLiteDatabase db = database.getDatabase();
		Uri insertUri = null;
		long rowID = 0;
		int threadId;

		switch (uriMatcher.match(uri)) {
			case CONVERSATIONS:
				rowID = db.insert("im_conversation", null, values);
				// buildMessageUri throws SQLException when insert returns -1, so a failed insert
				// surfaces as an exception rather than a null URI.
				insertUri = buildMessageUri(rowID, uri);
				notifySimpleThreadsChanged();
				break;

			case INBOX:
				// The route forces the stored type, overriding any type the caller put in values.
				values.put("type", 1);
				rowID = db.insert("im_conversation", null, values);
				insertUri = buildMessageUri(rowID, uri);
				// The thread id is read back from the new row so observers of that specific thread
				// are notified, not just the thread list.
				threadId = getThreadIdById((int) rowID);
				notifyThreadChanged(threadId);
				notifySimpleThreadsChanged();
				break;

			case QUEUED:
				values.put("type", 6);
				rowID = db.insert("im_conversation", null, values);
				insertUri = buildMessageUri(rowID, uri);
				threadId = getThreadIdById((int) rowID);
				notifyThreadChanged(threadId);
				notifySimpleThreadsChanged();
				break;

			case ERRORS:
				// Error texts are de-duplicated: if a row with the same message already exists its
				// id is returned and nothing is inserted.
				String selection = "error_message = ?";
				String[] errorArgs = { String.valueOf(values.getAsString("error_message")) };
				Cursor cursor = db.query("im_error", new String[] { "_id" }, selection, errorArgs,
						null, null, null);
				long id;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					id = cursor.getInt(0);
				} else {
					id = db.insert("im_error", null, values);
				}
				cursor.close();
				insertUri = ContentUris
						.withAppendedId(MessagingDatabase.ErrorTable.CONTENT_URI, id);
				notifySimpleThreadsChanged();
				break;

			case DRAFT:
				// At most one draft (type 3) per thread is kept: an existing one is updated in
				// place, otherwise a new one is inserted.
				threadId = values.getAsInteger("thread_id");
				selection = "thread_id=" + threadId;
				selection += " AND type=3";
				cursor = db.query("im_conversation", threadIdProjection, selection, null,
						null, null, null);

				boolean draftExist = false;
				if (cursor.getCount() > 0) {
					draftExist = true;
				}
				cursor.close();

				if (draftExist) {
					// On the update path insertUri stays null, so callers get a URI only when a
					// new draft row was created.
					db.update("im_conversation", values, selection,
							null);

					// The thread row's snippet and date are copied from the draft so thread lists
					// show the draft text.
					ContentValues threadValues = new ContentValues();
					threadValues.put("snippet", values.getAsString("snippet"));
					threadValues.put("date", values.getAsString("date"));
					selection = "_id=" + threadId;
					db.update("im_thread", threadValues, selection, null);
				} else {
					values.put("type", 3);
					rowID = db.insert("im_conversation", null, values);
					insertUri = buildMessageUri(rowID, uri);
				}
				notifySimpleThreadsChanged();
				break;

			case CALL_STATISTICS:
				// Clearing the id column lets SQLite assign it, so a caller-supplied id cannot
				// collide with an existing row.
				values.putNull("call_statistics_id");
				rowID = db.insert("call_statistics_table", null, values);
				insertUri = buildMessageUri(rowID, uri);
				break;

			case CALL_LOG:
				rowID = db.insert("call_log", null, values);
				// The returned URI is built under the call log table's URI, and that same per-row
				// URI is the one notified.
				insertUri = CallLogTable.CONTENT_URI.buildUpon().appendPath(String
						.valueOf(rowID)).build();
				notifyUriChanged(insertUri);
				break;
		}
		return insertUri;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		AccountDatabase database = AccountDatabase.getInstance();
		SQLiteDatabase db = database.getDatabase();

		switch (uriMatcher.match(uri)) {
			case THREAD_ID:
				count = db.delete("im_thread", buildIdSelection(uri, "_id", selection),
						selectionArgs);
				// The count sums the thread row and all its messages, e.g. one thread with 5
				// messages returns 6.
				count += deleteConversationsByThread(db, Integer.parseInt(uri
						.getLastPathSegment()));
				break;

			case CONVERSATION_ID:
				count = db.delete("im_conversation", buildIdSelection(uri, "thread_id",
						selection), selectionArgs);
				break;

			case DRAFT_THREAD_ID:
				selection = appendSelection("type=3", selection);
				selection = buildIdSelection(uri, "thread_id",
						selection);
				count = db.delete("im_conversation", selection, selectionArgs);
				break;

			case OBSOLETE_THREADS:
				// Threads with no messages left are removed one by one together with any
				// conversation rows still pointing at them.
				Cursor cursor = db.query("im_thread", new String[] { "_id" },
						"message_count<=0", null, null, null, null);
				int recordCount = cursor.getCount();
				if (recordCount > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < recordCount; i++) {
						int threadId = cursor.getInt(0);
						count += db.delete("im_thread", "_id=" + threadId,
								null);
						count += deleteConversationsByThread(db, threadId);
						cursor.moveToNext();
					}
				}
				cursor.close();
				break;

			case THREADS:
				// Clears every thread and every message; the returned count is the total of both
				// tables.
				count = db.delete("im_thread", null, null);
				count += db.delete("im_conversation", null, null);
				break;

			case CALL_LOG:
				count = db.delete("call_log", selection, selectionArgs);
				break;

			case CALL_LOG_ID:
				count = db.delete("call_log", buildIdSelection(uri, "_id", selection)
						, selectionArgs);
				break;
		}

		// Notifications are sent once after the switch and only when something was deleted,
		// covering both the requested URI and the thread list.
		if (count > 0) {
			notifyUriChanged(uri);
			notifySimpleThreadsChanged();
		}

		return count;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs) {
		AccountDatabase database = AccountDatabase.getInstance();
		SQLiteDatabase db = database.getDatabase();
		int count = 0;

		switch (uriMatcher.match(uri)) {
			case CONVERSATION_ID:
				selection = buildIdSelection(uri, "thread_id", selection);
				count = db.update("im_conversation", values, selection,
						selectionArgs);
				// The thread id comes straight from the path, since CONVERSATION_ID paths carry a
				// thread id.
				notifyIfUpdated(count, Integer.valueOf(uri.getLastPathSegment()));
				break;

			case MSG_BY_ID:
				selection = buildIdSelection(uri, "_id", selection);
				count = db.update("im_conversation", values, selection,
						selectionArgs);
				// The thread id is looked up after the update with the same selection; only the
				// first matching row's thread is notified, and 0 is used if none is found.
				notifyIfUpdated(count, queryThreadId(selection, selectionArgs));
				break;

			case INBOX:
				selection = appendSelection("type=1", selection);
				count = db.update("im_conversation", values, selection,
						selectionArgs);
				notifyIfUpdated(count, queryThreadId(selection, selectionArgs));
				break;

			// OUTBOX exists only for update; query, insert and delete ignore it.
			case OUTBOX:
				selection = appendSelection("type=4", selection);
				count = db.update("im_conversation", values, selection,
						selectionArgs);
				notifyIfUpdated(count, queryThreadId(selection, selectionArgs));
				break;

			case CALL_LOG:
				count = db.update("call_log", values, selection,
						selectionArgs);
				// Call log updates send no change notification.
				break;
		}
		return count;
	}

	/**
	 * Deletes every message of one thread using a bound argument and returns the number removed.
	 */
	private int deleteConversationsByThread(SQLiteDatabase db, int threadId) {
		String where = "thread_id = ? ";
		String[] whereArgs = { String.valueOf(threadId) };
		return db.delete("im_conversation", where, whereArgs);
	}

	private void notifySimpleThreadsChanged() {
		Uri simpleThreadsUri = Uri.withAppendedPath(MessagingDatabase.ThreadTable.CONTENT_URI, "simple");
		notifyUriChanged(simpleThreadsUri);
	}

	/**
	 * getContext can be null before the provider is attached, in which case the notification is
	 * skipped silently.
	 */
	private void notifyUriChanged(Uri uri) {
		Context context = getContext();
		if (context == null) {
			return;
		}

		context.getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Sends nothing when no rows changed, so a no-op update does not refresh observers.
	 */
	private void notifyIfUpdated(int updatedCount, int threadId) {
		if (updatedCount > 0) {
			notifyThreadChanged(threadId);
			notifySimpleThreadsChanged();
		}
	}

	/**
	 * For ".../threads/7" with "read=0" this returns "_id = 7 AND read=0"; a null or empty
	 * selection yields only "_id = 7".
	 */
	private String buildIdSelection(Uri uri, String indexColumn, String initialSelection) {
		String selection = "";
		selection += indexColumn + " = " + uri.getLastPathSegment();
		if (initialSelection != null && !initialSelection.equals("")) {
			selection += " AND " + initialSelection;
		}
		return selection;
	}

	/**
	 * Same joining rule as buildIdSelection but with a fixed filter in front, e.g. ("type=1",
	 * "address=?") gives "type=1 AND address=?".
	 */
	private String appendSelection(String type, String initialSelection) {
		String selection = "";
		selection += type;

		if (initialSelection != null && !initialSelection.equals("")) {
			selection += " AND " + initialSelection;
		}

		return selection;
	}

	/**
	 * Any id of zero or below is treated as a failed insert; SQLiteDatabase.insert reports failure
	 * as -1.
	 */
	private Uri buildMessageUri(long id, Uri uri) {
		if (id <= 0L) {
			throw new SQLException("Problem while inserting into uri: " + uri);
		}

		return MessagingDatabase.ConversationTable.CONTENT_URI.buildUpon()
				.appendPath("msgId").appendPath(String.valueOf(id)).build();
	}

	/**
	 * The row id is narrowed to int before it is written into the selection.
	 */
	private int getThreadIdById(int id) {
		String selection = "_id=" + id;
		return queryThreadId(selection);
	}

	private int queryThreadId(String selection) {
		return queryThreadId(selection, null);
	}

	/**
	 * Opens its own cursor on the shared database and always closes it; returns 0 when no row
	 * matches.
	 */
	private int queryThreadId(String selection, String[] selectionArgs) {
		AccountDatabase database = AccountDatabase.getInstance();
		SQLiteDatabase db = database.getDatabase();
		Cursor querry = db.query("im_conversation", threadIdProjection, selection, selectionArgs, null,
				null, null);
		int threadId = 0;

		if (querry.getCount() > 0) {
			querry.moveToFirst();
			threadId = querry.getInt(0);
		}
		querry.close();

		return threadId;
	}

	/**
	 * The notified URI is the conversation URI with the thread id appended, matching the form of
	 * CONVERSATION_ID query cursors.
	 */
	private void notifyThreadChanged(int threadId) {
		Uri threadUri = ContentUris.withAppendedId
				(MessagingDatabase.ConversationTable.CONTENT_URI, threadId);
		notifyUriChanged(threadUri);
	}
}
