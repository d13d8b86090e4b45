package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings an app database of an older schema version to the one DatabaseHelper makes, and ends both
 * new and upgraded databases the same way. Each step looks at what is there first, so an upgrade
 * is safe from any older version.
 */
final class SchemaUpgrader {
    private static final String TAG = "SchemaUpgrader";

    /**
     * Columns added over the versions, as table, column, definition: each may be null or has a
     * default, so ALTER TABLE can add it to existing rows. For account that is every column
     * except the three NOT NULL ones without a default, which the first schema had.
     */
    private static final String[][] ADDED_COLUMNS = {
            { "account", "name", "VARCHAR(128)" },
            { "account", "username", "VARCHAR(128)" },
            { "account", "password", "VARCHAR(128)" },
            { "account", "host", "VARCHAR(128)" },
            { "account", "authentication_user", "VARCHAR(128)" },
            { "account", "outbound_proxy", "VARCHAR(128)" },
            { "account", "caller_id", "VARCHAR(128)" },
            { "account", "caller_number", "VARCHAR(128)" },
            { "account", "context", "VARCHAR(128)" },
            { "account", "type", "VARCHAR(64)" },
            { "account", "use_specific_codec_setup", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "is_active", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "is_default", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "registration_expiry_time", "VARCHAR(16)" },
            { "account", "transport_type", "VARCHAR(16)" },
            { "account", "use_stun", "VARCHAR(16)" },
            { "account", "stun_server", "VARCHAR(128)" },
            { "account", "stun_port", "VARCHAR(5)" },
            { "account", "stun_refresh_period", "VARCHAR(32)" },
            { "account", "dtmf_style", "VARCHAR(32)" },
            { "account", "balance_url", "VARCHAR(256)" },
            { "account", "rate_url", "VARCHAR(256)" },
            { "account", "ringtone_url", "VARCHAR(256)" },
            { "account", "customer_sid", "VARCHAR(256)" },
            { "account", "use_zrtp", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "use_srtp", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "enable_presence", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "enable_ipv6", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "keep_alive_type", "VARCHAR(256)" },
            { "account", "keep_alive_time_out", "VARCHAR(256)" },
            { "account", "use_preconditions", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "enable_user_reg_event", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "voicemail_extensions", "VARCHAR(128)" },
            { "account", "enable_video_fmtp", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "enable_push_notification", "INTEGER NOT NULL DEFAULT 0" },
            { "account", "token_url", "VARCHAR(256)" },
            { "general_codec", "is_active", "INTEGER NOT NULL DEFAULT 1" },
            { "general_codec", "is_enabled", "INTEGER NOT NULL DEFAULT 1" },
            { "general_codec", "codec_conf_id", "INTEGER" },
            { "general_codec", "codec_type", "VARCHAR(128)" },
            { "account_codec", "is_active", "INTEGER NOT NULL DEFAULT 1" },
            { "account_codec", "is_enabled", "INTEGER NOT NULL DEFAULT 1" },
            { "account_codec", "codec_conf_id", "INTEGER" },
            { "call_statistics_table", "native_dialer_id", "INTEGER" },
            { "call_statistics_table", "local_call_log_id", "INTEGER" },
            { "call_log", "presentation", "INTEGER NOT NULL DEFAULT 1" },
    };

    private SchemaUpgrader() {
    }

    /**
     * The last step of a new database, after DatabaseHelper made and seeded every table.
     */
    static void onCreate(SQLiteDatabase db) {
        createIndexes(db);
    }

    /**
     * Runs inside SQLiteOpenHelper's upgrade transaction: a failing step rolls the whole upgrade
     * back, and the next open tries again.
     */
    static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {
        Log2.log(TAG, "Upgrading the database from version " + oldVersion + " to " + newVersion);

        boolean contactTablesExisted = tableExists(db, "contact_call")
                && tableExists(db, "contact_pinned")
                && tableExists(db, "contact_phone_primary");

        createMissingTables(db);
        addMissingColumns(db);
        seedFixedRows(db);
        seedCodecs(db);
        addNumberPrefixRows(db, context);

        // The trigger has no IF NOT EXISTS, and an older one may lack the video codec or
        // number_prefix inserts: replace it with the current one.
        db.execSQL("DROP TRIGGER IF EXISTS account_insert_tgr");
        db.execSQL(AccountConfig.ACCOUNT_INSERT_TRIGGER);

        createIndexes(db);

        // As on a new database, the contact tables start from the phone's contacts.
        if (!contactTablesExisted) {
            ContactMigrator.create(context, db).migrate();
        }
    }

    /**
     * Every table an older version may lack; each statement creates only what is missing.
     */
    private static void createMissingTables(SQLiteDatabase db) {
        // account_video_codec receives the video codecs from the account insert trigger.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS account_video_codec (" +
                        " account_codec_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "account_id INTEGER NOT NULL," +
                        "name VARCHAR(128) NOT NULL," +
                        "enum_name VARCHAR(128) NOT NULL," +
                        "codec_order INTEGER NOT NULL," +
                        "is_active INTEGER NOT NULL DEFAULT 1," +
                        "is_enabled INTEGER NOT NULL DEFAULT 1," +
                        "codec_conf_id INTEGER " +
                        ");"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS call_statistics_table (" +
                        " call_statistics_id  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        "native_dialer_id INTEGER," +
                        "local_call_log_id INTEGER," +
                        "net_quality REAL NOT NULL," +
                        "codec VARCHAR(128) NOT NULL," +
                        "account_id INTEGER NOT NULL" +
                        " );"
        );
        NumberPrefix.createTable(db);
        CertRecord.createTable(db);
        SslCertData.createTable(db);
        NetworkStatistics.createTable(db);
        RemoteNetworkStatistics.createTable(db);
        MessagingDatabase.ThreadTable.createTable(db);
        MessagingDatabase.ConversationTable.createTable(db);
        MessagingDatabase.ErrorTable.createTable(db);
        db.execSQL(CallLogTable.getCreateTableSql());
        db.execSQL(ContactPhonePrimaryTable.getCreateTableSql());
        db.execSQL(ContactCallTable.getCreateTableSql());
        db.execSQL(ContactPinnedTable.getCreateTableSql());
    }

    private static void addMissingColumns(SQLiteDatabase db) {
        String table = null;
        Set<String> columns = null;
        for (String[] column : ADDED_COLUMNS) {
            if (!column[0].equals(table)) {
                table = column[0];
                columns = columnNames(db, table);
            }
            if (!columns.contains(column[1])) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column[1] + " " + column[2]);
                columns.add(column[1]);
            }
        }
    }

    /**
     * The rows DatabaseHelper seeds in the constant and q931_message tables; a key or code already
     * there keeps its row.
     */
    private static void seedFixedRows(SQLiteDatabase db) {
        db.insertWithOnConflict("constant", null, ConstantValues.getContentValues(),
                SQLiteDatabase.CONFLICT_IGNORE);
        List<ContentValues> messages = Q931Messages.getMessageValues();
        for (ContentValues message : messages) {
            db.insertWithOnConflict("q931_message", null, message, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Adds the codecs that general_codec lacks (by enum_name), fills a missing codec_type, and
     * gives every account the codecs it lacks as the insert trigger would: audio codecs to every
     * account, video codecs to SIP accounts. A codec new to an account goes after the ones it
     * has, so its own order stays as the user left it.
     */
    private static void seedCodecs(SQLiteDatabase db) {
        for (ContentValues codec : CodecDefaults.getCodecValues()) {
            String enumName = codec.getAsString("enum_name");
            Cursor cursor = db.query("general_codec", new String[] { "codec_id" }, "enum_name = ?",
                    new String[] { enumName }, null, null, null);
            boolean present;
            try {
                present = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
            if (!present) {
                db.insert("general_codec", null, codec);
            } else {
                ContentValues type = new ContentValues();
                type.put("codec_type", codec.getAsString("codec_type"));
                db.update("general_codec", type, "enum_name = ? AND codec_type IS NULL",
                        new String[] { enumName });
            }
        }

        db.execSQL(copyCodecsSql("account_codec", ""), new Object[] { "audio_codec" });
        db.execSQL(copyCodecsSql("account_video_codec", " AND a.type = ?"),
                new Object[] { "video_codec", Protocol.PROTO_SIP.toString() });
    }

    private static String copyCodecsSql(String table, String accountCondition) {
        return "INSERT INTO " + table + " (account_id, name, enum_name, codec_order, is_active, is_enabled, codec_conf_id) " +
                "SELECT a.account_id, g.name, g.enum_name, " +
                "(SELECT IFNULL(MAX(c.codec_order), 0) FROM " + table + " c WHERE c.account_id = a.account_id) + g.codec_order, " +
                "g.is_active, g.is_enabled, g.codec_conf_id " +
                "FROM account a, general_codec g " +
                "WHERE g.codec_type = ?" + accountCondition + " " +
                "AND NOT EXISTS (SELECT 1 FROM " + table + " e " +
                "WHERE e.account_id = a.account_id AND e.enum_name = g.enum_name)";
    }

    /**
     * An account without a number_prefix row gets the one the insert trigger gives a new account.
     */
    private static void addNumberPrefixRows(SQLiteDatabase db, Context context) {
        db.execSQL("INSERT INTO number_prefix (account_id, enable_strip_dial_characters, characters_to_strip, " +
                        "enablen_number_rewriting, number_routing_country, number_rewriting_prefix) " +
                        "SELECT account_id, ?, ?, ?, ?, ? FROM account " +
                        "WHERE account_id NOT IN (SELECT account_id FROM number_prefix)",
                new Object[] { 1, " .-()[]{}/", 0, CountryHelper.getCountryCode(context), "+" });
    }

    /**
     * The per-account tables are read by account_id.
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS account_codec_account_index ON account_codec (account_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS account_video_codec_account_index ON account_video_codec (account_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS number_prefix_account_index ON number_prefix (account_id);");
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.query("sqlite_master", new String[] { "name" }, "type = ? AND name = ?",
                new String[] { "table", table }, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private static Set<String> columnNames(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
