package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the app's copy of the phone's contact numbers (table smartdial_contacts of the app's
 * database) that the smart dial search matches typed digits against. An update reads every
 * phone number with its contact from the contacts provider on a background thread and replaces
 * the table in one transaction. Updates closer together than a minute are skipped; without the
 * contacts permission the table is left as it is.
 */
public class ContactsCacheUpdater {

    static final String TABLE = "smartdial_contacts";
    /**
     * Columns of the table, in this order: the phone data row id, the contact id and lookup key,
     * the name, the number and the contact's thumbnail URI.
     */
    static final String[] COLUMNS = {"data_id", "contact_id", "lookup_key", "display_name", "number", "photo_uri"};

    private static final long MIN_UPDATE_INTERVAL_MS = 60 * 1000;
    private static final AtomicBoolean running = new AtomicBoolean();
    private static volatile long lastUpdate;

    private static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    };

    private final Context context;
    private final SQLiteDatabase database;

    private ContactsCacheUpdater(Context context, SQLiteDatabase database) {
        this.context = context.getApplicationContext();
        this.database = database;
    }

    public static ContactsCacheUpdater create(Context context, SQLiteDatabase database) {
        return new ContactsCacheUpdater(context, database);
    }

    /**
     * Starts a refresh of the table unless one runs or the last one is less than a minute old.
     */
    public void update() {
        if (System.currentTimeMillis() - lastUpdate < MIN_UPDATE_INTERVAL_MS || !running.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    refresh();
                } finally {
                    running.set(false);
                }
            }
        }, "ContactsCacheUpdater").start();
    }

    /**
     * Reads the cached numbers (COLUMNS order), creating the table when it doesn't exist yet.
     */
    static Cursor query(SQLiteDatabase database) {
        createTable(database);
        return database.query(TABLE, COLUMNS, null, null, null, null, "display_name");
    }

    private void refresh() {
        final Cursor phones;
        try {
            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PHONE_PROJECTION, null, null, null);
        } catch (SecurityException e) {
            return;
        }
        if (phones == null) {
            return;
        }
        try {
            createTable(database);
            database.beginTransaction();
            try {
                database.delete(TABLE, null, null);
                final ContentValues values = new ContentValues();
                while (phones.moveToNext()) {
                    values.clear();
                    values.put(COLUMNS[0], phones.getLong(0));
                    values.put(COLUMNS[1], phones.getLong(1));
                    values.put(COLUMNS[2], phones.getString(2));
                    values.put(COLUMNS[3], phones.getString(3));
                    values.put(COLUMNS[4], phones.getString(4));
                    values.put(COLUMNS[5], phones.getString(5));
                    database.insert(TABLE, null, values);
                }
                database.setTransactionSuccessful();
                lastUpdate = System.currentTimeMillis();
            } finally {
                database.endTransaction();
            }
        } catch (RuntimeException e) {
            Log2.error("ContactsCacheUpdater", "Cannot update the contacts cache: " + e);
        } finally {
            phones.close();
        }
    }

    private static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "data_id INTEGER PRIMARY KEY, "
                + "contact_id INTEGER, "
                + "lookup_key TEXT, "
                + "display_name TEXT, "
                + "number TEXT, "
                + "photo_uri TEXT)");
    }
}
