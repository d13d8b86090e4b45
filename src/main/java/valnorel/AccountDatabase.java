/*
 * Wraps one writable SQLite database, opened when the single instance is first created, and reads
 * and writes accounts, codecs, constants, number prefixes, certificates, statistics and message
 * threads. Account writes are followed by an AccountCache call (a full refresh or a targeted
 * setter) so the cache tracks the account table. Most reads catch SQLException, log it through
 * Log2 and return an empty list, null or 0, while inserts, updates and deletes let exceptions
 * reach the caller. Codec reads build general or per-account audio and video entries from their
 * tables, and each entry passes through purchase and feature-flag checks that can override the
 * stored enabled value.
 */
package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one instance exists, built lazily by getInstance; the constructor is private.
 */
public class AccountDatabase {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AccountDatabase instance;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Set to true once openDatabase succeeds; some methods return an empty or false result when it
     * is false, others use the database without looking at it.
     */
    private boolean open = false;

    /**
     * Opens the database at once, so every later call finds a usable handle; the context comes
     * from the application class.
     */
    private AccountDatabase() {
        Context context = ValnorelApp.getContext();
        this.dbHelper = new DatabaseHelper(context);
        openDatabase();
    }

    /**
     * Writes made directly through this handle skip the AccountCache updates done by this class's
     * own write methods.
     */
    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * insertOrThrow throws SQLException on failure instead of returning -1, so the cache refresh
     * runs only after a successful insert; returns the new row id.
     */
    public long insertAccount(AccountConfig accountConfig) {
        long insertOrThrow = this.database.insertOrThrow("account", null, accountConfig.toContentValues());
        AccountCache.getInstance().refresh();
        return insertOrThrow;
    }

    public List<AccountConfig> getAccountList() {
        // A null selection returns every account row.
        return queryAccounts((String) null);
    }

    /**
     * The argument is used as a raw WHERE clause with no bound arguments, so values in it must
     * already be quoted; returns an empty list when the database is not open.
     */
    public List<AccountConfig> queryAccounts(String str) {
        Cursor query;
        SQLException e;
        ArrayList arrayList = new ArrayList();
        if (this.open) {
            try {
                query = this.database.query("account", AccountConfig.ACCOUNT_COLUMNS, str, null, null, null, null);
                int count = query.getCount();
                // Iteration is driven by the row count, so on an empty cursor the loop body never
                // runs even though moveToFirst fails.
                query.moveToFirst();
                for (int i = 0; i < count; i++) {
                    AccountConfig accountConfig = new AccountConfig();
                    accountConfig.readCursor(query);
                    arrayList.add(accountConfig);
                    query.moveToNext();
                }
            } catch (SQLException e2) {
                // The list built so far is returned, so a failure partway through yields the rows
                // read before it.
                e = e2;
                Log2.error("ValnorelDatabase", "Exception on query get all accounts " + e);
                return arrayList;
            }
            try {
                query.close();
            } catch (SQLException e3) {
                e = e3;
                Log2.error("ValnorelDatabase", "Exception on query get all accounts " + e);
                return arrayList;
            }
        }
        return arrayList;
    }

    /**
     * The id is appended as a number to the WHERE clause; only the first matching row is read, and
     * null means no row or a logged query error.
     */
    public AccountConfig getAccountById(long j) {
        Cursor cursor;
        try {
            cursor = this.database.query("account", AccountConfig.ACCOUNT_COLUMNS, "account_id=" + j, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                AccountConfig accountConfig = new AccountConfig();
                accountConfig.readCursor(cursor);
                cursor.close();
                return accountConfig;
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get account " + e);
        }
        return null;
    }

    public AccountConfig getAccountByName(String str) {
        Cursor cursor;
        try {
            // The name is a bound argument, so quotes in it need no escaping; String.valueOf turns
            // a null name into the text "null", which is then looked up as a real name.
            cursor = this.database.query("account", AccountConfig.ACCOUNT_COLUMNS, "name=?", new String[]{String.valueOf(str)}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                AccountConfig accountConfig = new AccountConfig();
                accountConfig.readCursor(cursor);
                cursor.close();
                return accountConfig;
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get account " + e);
        }
        return null;
    }

    /**
     * Returns the first row with is_default = 1; setDefaultAccount clears every flag before
     * setting one, so normally at most one row matches.
     */
    public AccountConfig getDefaultAccount() {
        Cursor cursor;
        try {
            cursor = this.database.query("account", AccountConfig.ACCOUNT_COLUMNS, "is_default = 1", null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                AccountConfig accountConfig = new AccountConfig();
                accountConfig.readCursor(cursor);
                cursor.close();
                return accountConfig;
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get default account " + e);
        }
        return null;
    }

    /**
     * Looks up the cause text stored for a numeric code; null when no row exists, the cause column
     * is absent (index -1) or the query fails.
     */
    public String getCauseByCode(int i) {
        Cursor cursor;
        String str = null;
        try {
            cursor = this.database.query("q931_message", Q931Messages.COLUMNS, "code=" + i, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("cause");
                if (columnIndex != -1) {
                    str = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get cause " + e);
        }
        return str;
    }

    public boolean updateAccount(AccountConfig accountConfig) {
        // True when at least one row with this account id was changed; the cache is refreshed even
        // when nothing matched.
        boolean z = this.database.update("account", accountConfig.toContentValues(), "account_id=" + accountConfig.getAccountId(), null) > 0;
        AccountCache.getInstance().refresh();
        return z;
    }

    /**
     * Stores the flag as 1 or 0 and updates only this account's cache entry instead of reloading
     * the cache; does nothing and returns false when the database is not open.
     */
    public boolean setAccountActive(int i, boolean z) {
        ContentValues contentValues = new ContentValues();
        if (this.open) {
            contentValues.put("is_active", Integer.valueOf(z ? 1 : 0));
            boolean z2 = this.database.update("account", contentValues, "account_id=" + i, null) > 0;
            AccountCache.getInstance().setActive2(i, z);
            return z2;
        }
        return false;
    }

    public int countAccounts() {
        int i = 0;
        if (this.open) {
            try {
                // Counts rows by fetching only the id column; stays 0 when the database is not
                // open or the query fails.
                Cursor cursor = this.database.query("account", new String[]{"account_id"}, null, null, null, null, null);
                i = cursor.getCount();
                cursor.close();
            } catch (SQLException e) {
                Log2.error("ValnorelDatabase", "Exception on query count all accounts " + e);
            }
        }
        return i;
    }

    /**
     * Clearing must succeed first; SQLite counts every matched row, so it fails only on an empty
     * table, and then no default is set. Example: accounts 1 and 2 with 1 as default, calling with
     * 2 clears both rows, sets row 2 and tells the cache 2 is the default.
     */
    public boolean setDefaultAccount(AccountConfig accountConfig) {
        ContentValues contentValues = new ContentValues();
        if (this.open && clearDefaultAccounts()) {
            contentValues.put("is_default", (Integer) 1);
            boolean z2 = this.database.update("account", contentValues, "account_id=" + accountConfig.getAccountId(), null) > 0;
            AccountCache.getInstance().setDefault(accountConfig.getAccountId());
            return z2;
        }
        return false;
    }

    /**
     * Affects every account row without checking the open flag; false only when the table is
     * empty.
     */
    public boolean deactivateAllAccounts() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_active", (Integer) 0);
        boolean z = this.database.update("account", contentValues, null, null) > 0;
        AccountCache.getInstance().deactivateAll();
        return z;
    }

    public boolean deleteAccount(AccountConfig accountConfig) {
        // The check uses the flag on the passed object, not the stored row, so a stale object can
        // skip the promotion.
        if (accountConfig.isDefault()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_default", (Integer) 1);
            // Promotes the lowest other id: with accounts 3, 5 and 7 and default 5, the subquery
            // yields 3, which becomes default before 5 is deleted. If no other account exists the
            // subquery yields NULL, the comparison matches nothing and no row is promoted.
            this.database.update("account", contentValues, "account_id= (SELECT MIN(account_id) FROM account WHERE account_id!=" + accountConfig.getAccountId() + ")", null);
        }
        boolean z = this.database.delete("account", "account_id=" + accountConfig.getAccountId(), null) > 0;
        AccountCache.getInstance().refresh();
        return z;
    }

    public boolean deleteAllAccounts() {
        // False when the table was already empty; the cache is refreshed either way.
        boolean z = this.database.delete("account", null, null) > 0;
        AccountCache.getInstance().refresh();
        return z;
    }

    /**
     * Reads the counter SQLite keeps in sqlite_sequence for an AUTOINCREMENT table; 0 when the
     * table has no entry there yet. Errors are not caught here.
     */
    public long getSequenceNumber(String str) {
        Cursor query = this.database.query("sqlite_sequence", new String[]{"seq"}, "name = ?", new String[]{str}, null, null, null, null);
        long j = query.moveToFirst() ? query.getLong(query.getColumnIndex("seq")) : 0L;
        query.close();
        return j;
    }

    /**
     * Key-value lookup in the constant table; null when the key is missing, the value column is
     * absent or the query fails.
     */
    public String getConstantValue(String str) {
        Cursor cursor;
        String str2 = null;
        try {
            cursor = this.database.query("constant", ConstantValues.COLUMNS, "key = ?", new String[]{String.valueOf(str)}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("value");
                if (columnIndex != -1) {
                    str2 = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get constant value. Key = " + str + " " + e);
        }
        return str2;
    }

    /**
     * Only updates an existing key; an unknown key changes nothing and returns false, with no
     * insert.
     */
    public boolean setConstantValue(String str, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", str2);
        return this.database.update("constant", contentValues, "key = ?", new String[]{String.valueOf(str)}) > 0;
    }

    /**
     * Account rows never get a mimeType in getAccountCodecs, so the null branch keeps them all;
     * with account id -1 the rows come from the general table, carry codec_type, and only video
     * entries pass.
     */
    public List<Codec> getVideoCodecsForAccount(int i) {
        ArrayList arrayList = new ArrayList();
        List<Codec> accountCodecs = getAccountCodecs(i, "video_codec");
        for (int i2 = 0; i2 < accountCodecs.size(); i2++) {
            if (accountCodecs.get(i2).mimeType != null) {
                if (accountCodecs.get(i2).mimeType.equals("video_codec")) {
                    arrayList.add(accountCodecs.get(i2));
                }
            } else {
                arrayList.add(accountCodecs.get(i2));
            }
        }
        return arrayList;
    }

    /**
     * Same filter as the video variant: account rows pass by their null mimeType, general rows
     * (account id -1) only when their codec_type is audio.
     */
    public List<Codec> getAudioCodecsForAccount(int i) {
        ArrayList arrayList = new ArrayList();
        List<Codec> accountCodecs = getAccountCodecs(i, "audio_codec");
        for (int i2 = 0; i2 < accountCodecs.size(); i2++) {
            if (accountCodecs.get(i2).mimeType != null) {
                if (accountCodecs.get(i2).mimeType.equals("audio_codec")) {
                    arrayList.add(accountCodecs.get(i2));
                }
            } else {
                arrayList.add(accountCodecs.get(i2));
            }
        }
        return arrayList;
    }

    /**
     * Splits the full general list by the codec_type read into mimeType.
     */
    public List<Codec> getGeneralVideoCodecs() {
        ArrayList arrayList = new ArrayList();
        List<Codec> generalCodecs = getGeneralCodecs();
        for (int i = 0; i < generalCodecs.size(); i++) {
            if (generalCodecs.get(i).mimeType.equals("video_codec")) {
                arrayList.add(generalCodecs.get(i));
            }
        }
        return arrayList;
    }

    /**
     * Returns general codecs ordered by codec_order, with each enabled value passed through the
     * license and feature checks, so it can differ from the stored one.
     */
    public List<Codec> getGeneralCodecs() {
        ArrayList arrayList = new ArrayList();
        if (this.open) {
            try {
                Cursor cursor = queryGeneralCodecCursor();
                int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    GeneralCodec generalCodec = new GeneralCodec(new CodecDefaults());
                    generalCodec.id = cursor.getInt(cursor.getColumnIndex("codec_id"));
                    generalCodec.name = cursor.getString(cursor.getColumnIndex("name"));
                    generalCodec.encoding = cursor.getString(cursor.getColumnIndex("enum_name"));
                    generalCodec.active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                    generalCodec.enabled = cursor.getInt(cursor.getColumnIndex("is_enabled")) == 1;
                    // These checks run after enabled is read and may overwrite it: G.729 is
                    // switched off unless purchased, wideband encodings are forced to the feature
                    // flag, H.264 is switched off unless purchased.
                    disableG729IfUnlicensed(generalCodec);
                    enableWidebandIfLicensed(generalCodec);
                    disableH264IfUnlicensed(generalCodec);
                    generalCodec.order = cursor.getInt(cursor.getColumnIndex("codec_order"));
                    generalCodec.payloadType = cursor.getInt(cursor.getColumnIndex("codec_conf_id"));
                    generalCodec.mimeType = cursor.getString(cursor.getColumnIndex("codec_type"));
                    arrayList.add(generalCodec);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (SQLException e) {
                Log2.error("ValnorelDatabase", "Error occurred while get all codecs " + e);
            }
        }
        return arrayList;
    }

    /**
     * Keeps general codecs whose codec_type is audio.
     */
    public List<Codec> getGeneralAudioCodecs() {
        ArrayList arrayList = new ArrayList();
        List<Codec> generalCodecs = getGeneralCodecs();
        for (int i = 0; i < generalCodecs.size(); i++) {
            if (generalCodecs.get(i).mimeType.equals("audio_codec")) {
                arrayList.add(generalCodecs.get(i));
            }
        }
        return arrayList;
    }

    /**
     * Audio entries come first, then video, each in codec_order; with account id -1 both calls
     * read the whole general table, so each general codec appears once as an audio entry and once
     * as a video entry.
     */
    public List<Codec> getAllCodecsForAccount(int i) {
        ArrayList arrayList = new ArrayList();
        List<Codec> accountCodecs = getAccountCodecs(i, "audio_codec");
        List<Codec> accountCodecs2 = getAccountCodecs(i, "video_codec");
        arrayList.addAll(accountCodecs);
        arrayList.addAll(accountCodecs2);
        return arrayList;
    }

    /**
     * The second string names the table and the third its id column; for example, an id of 12 with
     * "account_codec_id" gives the clause account_codec_id=12. True when a row changed.
     */
    public boolean updateCodec(AccountCodecBase accountCodecBase, String str, String str2) {
        return this.database.update(str, toContentValues(accountCodecBase), str2 + "=" + accountCodecBase.id, null) > 0;
    }

    /**
     * Returns the row id of the account's audio codec at the given order position, or 0 when there
     * is none or the query fails.
     */
    public int getAccountCodecId(int i, int i2) {
        int i3 = 0;
        try {
            Cursor cursor = this.database.query("account_codec", AccountAudioCodecTable.COLUMNS, "account_id=" + i + " AND codec_order=" + i2, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("account_codec_id");
                if (columnIndex != -1) {
                    i3 = cursor.getInt(columnIndex);
                }
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get account codec " + e);
        }
        return i3;
    }

    /**
     * Video counterpart of getAccountCodecId, reading account_video_codec; 0 when nothing matches.
     */
    public int getAccountVideoCodecId(int i, int i2) {
        int i3 = 0;
        try {
            Cursor cursor = this.database.query("account_video_codec", AccountCodecTable.COLUMNS, "account_id=" + i + " AND codec_order=" + i2, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("account_codec_id");
                if (columnIndex != -1) {
                    i3 = cursor.getInt(columnIndex);
                }
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get account codec " + e);
        }
        return i3;
    }

    public boolean setG729Enabled(boolean z) {
        // These four setters write one flag for a single encoding across the general and both
        // account codec tables through updateCodecFlag.
        return updateG729Flag("is_enabled", z);
    }

    public boolean setG729Active(boolean z) {
        return updateG729Flag("is_active", z);
    }

    public boolean setH264Enabled(boolean z) {
        return updateH264Flag("is_enabled", z);
    }

    public boolean setH264Active(boolean z) {
        return updateH264Flag("is_active", z);
    }

    public boolean setWidebandCodecsEnabled(String str, boolean z) {
        // The first argument is the column to write, such as is_enabled; the encoding list matches
        // enableWidebandIfLicensed, which still overrides the enabled value on every read.
        return updateCodecFlag(str, z, "enum_name IN (\"CODEC_OPUS_WIDE\",\"CODEC_G722\" ,\"CODEC_G726\" ,\"CODEC_SPEEX_WIDE\" ,\"CODEC_SPEEX_ULTRA\" ,\"CODEC_OPUS_NARROW\" ,\"CODEC_OPUS_SUPER\" ,\"CODEC_OPUS_FULL\" )");
    }

    /**
     * The array has one slot per account in cursor order; accounts without a customer sid keep 0,
     * and the result is null when the database is not open or the query fails.
     */
    public int[] getCustomerSids() {
        int[] iArr = null;
        if (this.open) {
            try {
                Cursor cursor = this.database.query("account", AccountConfig.ACCOUNT_COLUMNS, null, null, null, null, null);
                int count = cursor.getCount();
                cursor.moveToFirst();
                iArr = new int[count];
                for (int i = 0; i < count; i++) {
                    AccountConfig accountConfig = new AccountConfig();
                    accountConfig.readCursor(cursor);
                    if (accountConfig.getCustomerSid() != null) {
                        iArr[i] = Integer.valueOf(accountConfig.getCustomerSid()).intValue();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (SQLException e) {
                Log2.error("ValnorelDatabase", "Exception on query get all accounts " + e);
            }
        }
        return iArr;
    }

    public boolean updateNumberPrefix(NumberPrefix numberPrefix) {
        // Matches the row whose account_id equals the value returned by getPriority; true when a
        // row changed.
        return this.database.update("number_prefix", numberPrefix.toContentValues(), "account_id=" + numberPrefix.getPriority(), null) > 0;
    }

    /**
     * Returns the first prefix row for the account, or null when none exists or the query fails.
     */
    public NumberPrefix getNumberPrefix(long j) {
        Cursor cursor;
        try {
            cursor = this.database.query("number_prefix", NumberPrefix.COLUMNS, "account_id=" + j, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                NumberPrefix numberPrefix = new NumberPrefix();
                numberPrefix.fromCursor(cursor);
                cursor.close();
                return numberPrefix;
            }
            cursor.close();
        } catch (SQLException e) {
            Log2.error("ValnorelDatabase", "Exception on query get number prefix " + e);
        }
        return null;
    }

    /**
     * Returns the new row id; insertOrThrow throws instead of returning -1.
     */
    public long insertCertificate(CertRecord certRecord) {
        return this.database.insertOrThrow("cert_table", null, certRecord.toContentValues());
    }

    /**
     * Same pattern as queryAccounts: empty when not open, and the rows read so far when a query,
     * read or close fails.
     */
    public List<CertRecord> getAllCertificates() {
        Cursor cursor;
        SQLException e;
        ArrayList arrayList = new ArrayList();
        if (this.open) {
            try {
                cursor = this.database.query("cert_table", CertRecord.COLUMNS, null, null, null, null, null);
                try {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        CertRecord certRecord = new CertRecord();
                        certRecord.fromCursor(cursor);
                        arrayList.add(certRecord);
                        cursor.moveToNext();
                    }
                } catch (SQLException e2) {
                    e = e2;
                    Log2.error("ValnorelDatabase", "Exception on query get all Certificate " + e);
                    return arrayList;
                }
                try {
                    cursor.close();
                } catch (SQLException e3) {
                    e = e3;
                    Log2.error("ValnorelDatabase", "Exception on query get all Certificate " + e);
                    return arrayList;
                }
            } catch (SQLException e4) {
                e = e4;
                Log2.error("ValnorelDatabase", "Exception on query get all Certificate " + e);
                return arrayList;
            }
        }
        return arrayList;
    }

    public void deleteAllCertificates() {
        // Removes every row; execSQL reports no count and lets errors propagate.
        this.database.execSQL("DELETE FROM cert_table");
    }

    public long insertNetworkStatistic(NetworkStatistics networkStatistics) {
        // Returns the new row id and throws on a failed insert.
        return this.database.insertOrThrow("network_statistic_table", null, networkStatistics.toContentValues());
    }

    public long insertRemoteNetworkStatistic(RemoteNetworkStatistics remoteNetworkStatistics) {
        // Returns the new row id and throws on a failed insert.
        return this.database.insertOrThrow("remote_network_statistics", null, remoteNetworkStatistics.toContentValues());
    }

    /**
     * Zeroes the counter of one thread row; the update count is ignored, so an unknown id passes
     * silently.
     */
    public void resetMissedMessageCount(long j) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("missed_message_count", (Integer) 0);
        this.database.update("im_thread", contentValues, "_id=" + j, null);
    }

    public long insertSslCertData(SslCertData sslCertData) {
        // Returns the new row id and throws on a failed insert.
        return this.database.insertOrThrow("ssl_cert_data_table", null, sslCertData.toContentValues());
    }

    public void deleteAllSslCertData() {
        // Removes every row; errors propagate.
        this.database.execSQL("DELETE FROM ssl_cert_data_table");
    }

    /**
     * Empty when not open; on a failed query, read or close it logs and returns the rows read so
     * far.
     */
    public List<SslCertData> getAllSslCertData() {
        Cursor cursor;
        SQLException e;
        ArrayList arrayList = new ArrayList();
        if (this.open) {
            try {
                cursor = this.database.query("ssl_cert_data_table", SslCertData.COLUMNS, null, null, null, null, null);
                try {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        SslCertData sslCertData = new SslCertData();
                        sslCertData.fromCursor(cursor);
                        arrayList.add(sslCertData);
                        cursor.moveToNext();
                    }
                } catch (SQLException e2) {
                    e = e2;
                    Log2.error("ValnorelDatabase", "Exception on query get SSLCertData " + e);
                    return arrayList;
                }
                try {
                    cursor.close();
                } catch (SQLException e3) {
                    e = e3;
                    Log2.error("ValnorelDatabase", "Exception on query get SSLCertData " + e);
                    return arrayList;
                }
            } catch (SQLException e4) {
                e = e4;
                Log2.error("ValnorelDatabase", "Exception on query get SSLCertData " + e);
                return arrayList;
            }
        }
        return arrayList;
    }

    private AccountDatabase openDatabase() {
        // getWritableDatabase may create or upgrade the schema through the helper before
        // returning; the flag is set only after it succeeds.
        this.database = this.dbHelper.getWritableDatabase();
        this.open = true;
        return this;
    }

    /**
     * Clears the flag on every row; true when the table has at least one row, since SQLite counts
     * matched rows even when their value is already 0.
     */
    private boolean clearDefaultAccounts() {
        ContentValues contentValues = new ContentValues();
        if (this.open) {
            contentValues.put("is_default", (Integer) 0);
            return this.database.update("account", contentValues, null, null) > 0;
        }
        return false;
    }

    /**
     * Account id -1 means no account: the rows then come from the general table. Any type string
     * other than "audio_codec" is treated as video.
     */
    private List<Codec> getAccountCodecs(int i, String str) {
        ArrayList arrayList = new ArrayList();
        if (this.open) {
            try {
                Cursor cursor = queryCodecCursor(i, str);
                int count = cursor.getCount();
                cursor.moveToFirst();
                if (i != -1) {
                    for (int i2 = 0; i2 < count; i2++) {
                        AccountCodecBase codec;
                        // Audio entries get the G.729 and wideband checks, video entries only the
                        // H.264 check; account rows leave mimeType unassigned.
                        if (str.equals("audio_codec")) {
                            codec = new AccountAudioCodec(new AccountAudioCodecTable());
                            codec.id = cursor.getInt(cursor.getColumnIndex("account_codec_id"));
                            codec.accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                            codec.name = cursor.getString(cursor.getColumnIndex("name"));
                            codec.encoding = cursor.getString(cursor.getColumnIndex("enum_name"));
                            codec.active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                            codec.enabled = cursor.getInt(cursor.getColumnIndex("is_enabled")) == 1;
                            disableG729IfUnlicensed(codec);
                            enableWidebandIfLicensed(codec);
                            codec.order = cursor.getInt(cursor.getColumnIndex("codec_order"));
                            codec.payloadType = cursor.getInt(cursor.getColumnIndex("codec_conf_id"));
                        } else {
                            codec = new AccountCodecTable().new AccountCodecRow();
                            codec.id = cursor.getInt(cursor.getColumnIndex("account_codec_id"));
                            codec.accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                            codec.name = cursor.getString(cursor.getColumnIndex("name"));
                            codec.encoding = cursor.getString(cursor.getColumnIndex("enum_name"));
                            codec.active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                            codec.enabled = cursor.getInt(cursor.getColumnIndex("is_enabled")) == 1;
                            disableH264IfUnlicensed(codec);
                            codec.order = cursor.getInt(cursor.getColumnIndex("codec_order"));
                            codec.payloadType = cursor.getInt(cursor.getColumnIndex("codec_conf_id"));
                        }
                        arrayList.add(codec);
                        cursor.moveToNext();
                    }
                } else {
                    // No account: entries are built from the general codec table
                    for (int i3 = 0; i3 < count; i3++) {
                        AccountCodecBase codec;
                        if (str.equals("audio_codec")) {
                            codec = new AccountAudioCodec(new AccountAudioCodecTable());
                            // An id of 0 and the account id -1 mark an entry that has no row in
                            // either account codec table.
                            codec.id = 0;
                            codec.accountId = i;
                            codec.name = cursor.getString(cursor.getColumnIndex("name"));
                            codec.encoding = cursor.getString(cursor.getColumnIndex("enum_name"));
                            codec.active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                            codec.enabled = cursor.getInt(cursor.getColumnIndex("is_enabled")) == 1;
                            disableG729IfUnlicensed(codec);
                            enableWidebandIfLicensed(codec);
                            codec.order = cursor.getInt(cursor.getColumnIndex("codec_order"));
                            // Unlike the account branch, general entries carry codec_type, which
                            // the video and audio filters use.
                            codec.mimeType = cursor.getString(cursor.getColumnIndex("codec_type"));
                            codec.payloadType = cursor.getInt(cursor.getColumnIndex("codec_conf_id"));
                        } else {
                            codec = new AccountCodecTable().new AccountCodecRow();
                            codec.id = 0;
                            codec.accountId = i;
                            codec.name = cursor.getString(cursor.getColumnIndex("name"));
                            codec.encoding = cursor.getString(cursor.getColumnIndex("enum_name"));
                            codec.active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                            codec.enabled = cursor.getInt(cursor.getColumnIndex("is_enabled")) == 1;
                            disableH264IfUnlicensed(codec);
                            codec.order = cursor.getInt(cursor.getColumnIndex("codec_order"));
                            codec.mimeType = cursor.getString(cursor.getColumnIndex("codec_type"));
                            codec.payloadType = cursor.getInt(cursor.getColumnIndex("codec_conf_id"));
                        }
                        arrayList.add(codec);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (SQLException e) {
                Log2.error("ValnorelDatabase", "Error occurred while get all account codecs " + e);
            }
        }
        return arrayList;
    }

    private void disableG729IfUnlicensed(AccountCodecBase accountCodecBase) {
        // Only CODEC_G729 entries are affected, and only ever switched off; other encodings return
        // at once.
        if (ValnorelApp.getInstance().isG729Purchased() || !accountCodecBase.encoding.equals("CODEC_G729")) {
            return;
        }
        accountCodecBase.enabled = false;
    }

    private void disableH264IfUnlicensed(AccountCodecBase accountCodecBase) {
        // Only CODEC_H264 entries are affected, and only switched off when H.264 has not been
        // purchased.
        if (ValnorelApp.getInstance().isH264Purchased() || !accountCodecBase.encoding.equals("CODEC_H264")) {
            return;
        }
        accountCodecBase.enabled = false;
    }

    private void enableWidebandIfLicensed(AccountCodecBase accountCodecBase) {
        // For the listed encodings the stored enabled value is ignored and replaced by the feature
        // flag: CODEC_G722 stored as disabled comes back enabled when the flag allows wideband.
        // Other encodings are left untouched.
        if (accountCodecBase.encoding.equals("CODEC_OPUS_WIDE") || accountCodecBase.encoding.equals("CODEC_G722") || accountCodecBase.encoding.equals("CODEC_G726") || accountCodecBase.encoding.equals("CODEC_SPEEX_WIDE") || accountCodecBase.encoding.equals("CODEC_SPEEX_ULTRA") || accountCodecBase.encoding.equals("CODEC_OPUS_NARROW") || accountCodecBase.encoding.equals("CODEC_OPUS_SUPER") || accountCodecBase.encoding.equals("CODEC_OPUS_FULL")) {
            accountCodecBase.enabled = true;
            if (FeatureFlags.isWidebandAllowed()) {
                return;
            }
            accountCodecBase.enabled = false;
        }
    }

    private Cursor queryCodecCursor(int i, String str) {
        // With a real account id the type string picks account_codec for audio or
        // account_video_codec for anything else; with -1 the general table is read for either
        // type. Rows are ordered by codec_order ascending.
        return i != -1 ? str.equals("audio_codec") ? this.database.query("account_codec", AccountAudioCodecTable.COLUMNS, "account_id = " + i, null, null, null, "codec_order") : this.database.query("account_video_codec", AccountCodecTable.COLUMNS, "account_id = " + i, null, null, null, "codec_order") : queryGeneralCodecCursor();
    }

    private Cursor queryGeneralCodecCursor() {
        // Reads every general codec, ordered by codec_order ascending.
        return this.database.query("general_codec", CodecDefaults.COLUMNS, null, null, null, null, "codec_order");
    }

    /**
     * The row id and mimeType are not written; the row to change is chosen by the caller's WHERE
     * clause. A general codec has no account, and general_codec no account_id column.
     */
    private ContentValues toContentValues(AccountCodecBase accountCodecBase) {
        ContentValues contentValues = new ContentValues();
        if (!(accountCodecBase instanceof GeneralCodec)) {
            contentValues.put("account_id", Integer.valueOf(accountCodecBase.accountId));
        }
        contentValues.put("name", accountCodecBase.name);
        contentValues.put("enum_name", accountCodecBase.encoding);
        // Android binds Booleans as 1 or 0, matching the == 1 checks used on read.
        contentValues.put("is_active", Boolean.valueOf(accountCodecBase.active));
        contentValues.put("is_enabled", Boolean.valueOf(accountCodecBase.enabled));
        contentValues.put("codec_order", Integer.valueOf(accountCodecBase.order));
        contentValues.put("codec_conf_id", Integer.valueOf(accountCodecBase.payloadType));
        return contentValues;
    }

    private boolean updateG729Flag(String str, boolean z) {
        // The encoding appears as a literal in the WHERE clause shared by all three tables.
        return updateCodecFlag(str, z, "enum_name = \"CODEC_G729\"");
    }

    /**
     * All three updates always run. The result is true only when the general table changed and at
     * least one account table changed: with no accounts yet it is false even though general_codec
     * was updated.
     */
    private boolean updateCodecFlag(String str, boolean z, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(str, Boolean.valueOf(z));
        boolean z2 = this.database.update("general_codec", contentValues, str2, null) > 0;
        boolean z3 = this.database.update("account_codec", contentValues, str2, null) > 0;
        boolean z4 = this.database.update("account_video_codec", contentValues, str2, null) > 0;
        return z2 && (z3 || z4);
    }

    private boolean updateH264Flag(String str, boolean z) {
        return updateCodecFlag(str, z, "enum_name = \"CODEC_H264\"");
    }

    /**
     * Creates the instance on the first call; the class lock makes concurrent first calls build
     * only one.
     */
    public static synchronized AccountDatabase getInstance() {
        AccountDatabase accountDatabase;
        synchronized (AccountDatabase.class) {
            if (instance == null) {
                instance = new AccountDatabase();
            }
            accountDatabase = instance;
        }
        return accountDatabase;
    }
}
