package valnorel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fills the app's contact tables from the phone's contacts when they are made: starred contacts
 * become pinned (in the order the phone pinned them, then by name), each contact's times-contacted
 * count becomes its call count, and a number marked as a contact's default becomes its primary
 * number. Rows already in the tables are kept.
 */
class ContactMigrator {
    private static final String TAG = "ContactMigrator";

    private final ContentResolver resolver;
    private final SQLiteDatabase database;

    private ContactMigrator(ContentResolver resolver, SQLiteDatabase database) {
        this.resolver = resolver;
        this.database = database;
    }

    /**
     * database is the open handle being created or upgraded; the migrator writes through it only.
     */
    static ContactMigrator create(Context context, SQLiteDatabase database) {
        return new ContactMigrator(context.getContentResolver(), database);
    }

    /**
     * Each part that cannot read the contacts (no permission, no contacts provider) is skipped with
     * a log line: an exception here would roll back the whole schema.
     */
    void migrate() {
        try {
            migratePinned();
        } catch (RuntimeException e) {
            Log2.error(TAG, "Pinned contacts not migrated: " + e);
        }
        try {
            migrateCallCounts();
        } catch (RuntimeException e) {
            Log2.error(TAG, "Call counts not migrated: " + e);
        }
        try {
            migratePrimaryNumbers();
        } catch (RuntimeException e) {
            Log2.error(TAG, "Primary numbers not migrated: " + e);
        }
    }

    private void migratePinned() {
        // Contacts.PINNED came with API 21; before it, the starred contacts are taken by name.
        boolean hasPinned = Build.VERSION.SDK_INT >= 21;
        String[] projection = hasPinned
                ? new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.PINNED }
                : new String[] { ContactsContract.Contacts._ID };
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                ContactsContract.Contacts.STARRED + " = ?", new String[] { "1" },
                ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor == null) {
            return;
        }
        List<long[]> starred = new ArrayList<long[]>();
        try {
            while (cursor.moveToNext()) {
                starred.add(new long[] { cursor.getLong(0), hasPinned ? cursor.getInt(1) : 0 });
            }
        } finally {
            cursor.close();
        }
        // A pinned position above 0 orders the contact; the unpinned ones follow, still by name
        // (the sort is stable).
        Collections.sort(starred, new Comparator<long[]>() {
            @Override
            public int compare(long[] lhs, long[] rhs) {
                long left = orderKey(lhs[1]);
                long right = orderKey(rhs[1]);
                return left < right ? -1 : (left == right ? 0 : 1);
            }
        });
        for (int i = 0; i < starred.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("contact_id", starred.get(i)[0]);
            values.put("pinned_position", i);
            database.insertWithOnConflict("contact_pinned", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static long orderKey(long pinned) {
        return pinned > 0 ? pinned : Long.MAX_VALUE;
    }

    @SuppressWarnings("deprecation")
    private void migrateCallCounts() {
        String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.TIMES_CONTACTED };
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                int count = cursor.getInt(1);
                if (count > 0) {
                    ContentValues values = new ContentValues();
                    values.put("contact_id", cursor.getLong(0));
                    values.put("call_count", count);
                    database.insertWithOnConflict("contact_call", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void migratePrimaryNumbers() {
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " = ?", new String[] { "1" }, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (!TextUtils.isEmpty(number)) {
                    ContentValues values = new ContentValues();
                    values.put("contact_id", cursor.getLong(0));
                    values.put("number", number);
                    database.insertWithOnConflict("contact_phone_primary", null, values,
                            SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
