/*
 * Creates and versions the SQLite database "valnorel" at schema version 32. On a new database
 * onCreate runs once. It builds the core tables and seeds constants, q931 messages and default
 * codecs. It installs the account insert trigger, then hands off to other table helpers, a contact
 * migration and SchemaUpgrader.onCreate. For an older stored version, onUpgrade passes the version
 * range to SchemaUpgrader. SQLiteOpenHelper runs each callback in a transaction, so an exception
 * rolls that whole step back.
 */
package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

class DatabaseHelper
  extends SQLiteOpenHelper
{
  /**
   * Set only in onCreate to the database being built; onUpgrade does not use it.
   */
  private SQLiteDatabase database;
  /**
   * Kept so onUpgrade can pass it to SchemaUpgrader.upgrade.
   */
  private Context context;

  public DatabaseHelper(Context context) {
    // 32 is compared with the version stored in the file. A lower stored version leads to
    // onUpgrade; for example, a file at 30 yields upgrade(db, 30, 32, context). A null factory
    // means default cursors.
    super(context, "valnorel", null, 32);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    this.database = sqLiteDatabase;
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS constant (" +
        " key VARCHAR(128) NOT NULL PRIMARY KEY," +
        "value VARCHAR(128) NOT NULL" +
        " );"
    );
    // insertOrThrow makes a failed constants insert throw, which rolls back the whole creation.
    // The q931 and codec seeds below use insert instead, which returns -1 and skips a failing row.
    database.insertOrThrow("constant", null, ConstantValues.getContentValues());
    // The account insert trigger copies from this table, and codec_type separates 'audio_codec'
    // rows from 'video_codec' rows.
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS general_codec (" +
        " codec_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "name VARCHAR(128) NOT NULL," +
        "enum_name VARCHAR(128) NOT NULL," +
        "codec_order INTEGER NOT NULL," +
        "is_active INTEGER NOT NULL DEFAULT 1," +
        "is_enabled INTEGER NOT NULL DEFAULT 1," +
        "codec_conf_id INTEGER," +
        "codec_type VARCHAR(128) " +
        ");"
    );
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS q931_message (" +
        " code INTEGER NOT NULL PRIMARY KEY," +
        "cause VARCHAR(256) NOT NULL" +
        " );"
    );
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS account_codec (" +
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
    database.execSQL(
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
    // Column names must match AccountConfig's keys, and flag columns hold 1 or 0. enable_on_start
    // and the two rport columns are NOT NULL with no default, so every insert must supply them, as
    // AccountConfig.toContentValues always does.
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS account (" +
        " account_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "name VARCHAR(128)," +
        "username VARCHAR(128)," +
        "password VARCHAR(128)," +
        "host VARCHAR(128)," +
        "authentication_user VARCHAR(128)," +
        "outbound_proxy VARCHAR(128)," +
        "caller_id VARCHAR(128)," +
        "caller_number VARCHAR(128)," +
        "context VARCHAR(128)," +
        "type VARCHAR(64)," +
        "use_specific_codec_setup INTEGER NOT NULL DEFAULT 0," +
        "is_active INTEGER NOT NULL DEFAULT 0," +
        "is_default INTEGER NOT NULL DEFAULT 0," +
        "enable_on_start INTEGER NOT NULL," +
        "registration_expiry_time VARCHAR(16)," +
        "transport_type VARCHAR(16)," +
        "use_stun VARCHAR(16)," +
        "stun_server VARCHAR(128)," +
        "stun_port VARCHAR(5)," +
        "stun_refresh_period VARCHAR(32)," +
        "use_rport_for_signaling INTEGER NOT NULL," +
        "use_rport_for_media INTEGER NOT NULL," +
        "dtmf_style VARCHAR(32)," +
        "balance_url VARCHAR(256)," +
        "rate_url VARCHAR(256)," +
        "ringtone_url VARCHAR(256)," +
        "customer_sid VARCHAR(256)," +
        "use_zrtp INTEGER NOT NULL DEFAULT 0," +
        "use_srtp INTEGER NOT NULL DEFAULT 0," +
        "enable_presence INTEGER NOT NULL DEFAULT 0," +
        "enable_ipv6 INTEGER NOT NULL DEFAULT 0," +
        "keep_alive_type VARCHAR(256)," +
        "keep_alive_time_out VARCHAR(256)," +
        "use_preconditions INTEGER NOT NULL DEFAULT 0," +
        "enable_user_reg_event INTEGER NOT NULL DEFAULT 0," +
        "voicemail_extensions VARCHAR(128)," +
        "enable_video_fmtp INTEGER NOT NULL DEFAULT 0," +
        "enable_push_notification INTEGER NOT NULL DEFAULT 0," +
        "token_url VARCHAR(256) " +
        " );"
    );
    // Created after the account table because SQLite needs the trigger's table to exist. It also
    // writes into account_codec, account_video_codec and number_prefix, which must all exist
    // before the first account insert.
    database.execSQL(AccountConfig.ACCOUNT_INSERT_TRIGGER);

    database.execSQL(
      "CREATE TABLE IF NOT EXISTS recordings_table (" +
        " recording_id  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "file_name VARCHAR(128) NOT NULL," +
        "call_id INTEGER NOT NULL" +
        " );"
    );
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS number_prefix (" +
        " id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "account_id INTEGER NOT NULL," +
        "enable_strip_dial_characters INTEGER NOT NULL DEFAULT 0," +
        "characters_to_strip VARCHAR(128)," +
        "enablen_number_rewriting INTEGER NOT NULL DEFAULT 0," +
        "number_routing_country VARCHAR(128)," +
        "number_rewriting_prefix VARCHAR(128)" +
        " );"
    );
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS call_statistics_table (" +
        " call_statistics_id  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "native_dialer_id INTEGER," +
        "local_call_log_id INTEGER," +
        "net_quality REAL NOT NULL," +
        "codec VARCHAR(128) NOT NULL," +
        "account_id INTEGER NOT NULL" +
        " );"
    );
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS cert_table (" +
        " cert_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "cert VARCHAR(1024) NOT NULL" +
        " );"
    );
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS network_statistic_table (" +
        " network_statistic_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "native_dialer_id INTEGER," +
        "local_call_log_id INTEGER," +
        "total_input_packets INTEGER NOT NULL DEFAULT 0," +
        "total_input_bytes INTEGER NOT NULL DEFAULT 0," +
        "total_input_bytes_payload INTEGER NOT NULL DEFAULT 0," +
        "current_input_bitrate INTEGER NOT NULL DEFAULT 0," +
        "average_input_bitrate INTEGER NOT NULL DEFAULT 0," +
        "total_output_packets INTEGER NOT NULL DEFAULT 0," +
        "total_output_bytes INTEGER NOT NULL DEFAULT 0," +
        "total_output_bytes_payload INTEGER NOT NULL DEFAULT 0," +
        "current_output_bitrate INTEGER NOT NULL DEFAULT 0," +
        "average_output_bitrate INTEGER NOT NULL DEFAULT 0," +
        "current_input_loss_permill INTEGER NOT NULL DEFAULT 0," +
        "current_input_jitter_ms INTEGER NOT NULL DEFAULT 0" +
        " );"
    );
    database.execSQL(
      "CREATE TABLE IF NOT EXISTS remote_network_statistics (" +
        " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
        "native_dialer_id INTEGER," +
        "local_call_log_id INTEGER," +
        "current_interarrival_jitter_ms INTEGER NOT NULL DEFAULT 0," +
        "current_packets_lost_permil INTEGER NOT NULL DEFAULT 0," +
        "current_round_trip_time_ms INTEGER NOT NULL DEFAULT 0," +
        "total_packets_lost INTEGER NOT NULL DEFAULT 0" +
        " );"
    );

    // One row per message value; an empty list leaves q931_message empty.
    final List<ContentValues> q931Messages = Q931Messages.getMessageValues();
    final int q931mSize = q931Messages.size();
    for (int i=0; i<q931mSize; i++) {
      database.insert("q931_message", null, q931Messages.get(i));
    }

    // These defaults must be present before any account row is added, since the trigger copies
    // them per account at insert time.
    List<ContentValues> generalCodecList = CodecDefaults.getCodecValues();
    int generalCodecListSize = generalCodecList.size();
    for (int i=0; i<generalCodecListSize; i++) {
      database.insert("general_codec", null, generalCodecList.get(i));
    }
    // Each helper gets the same database, so its work joins this creation step and its rollback.
    MessagingDatabase.ThreadTable.createTable(sqLiteDatabase);
    MessagingDatabase.ConversationTable.createTable(sqLiteDatabase);
    MessagingDatabase.ErrorTable.createTable(sqLiteDatabase);
    SslCertData.createTable(sqLiteDatabase);
    database.execSQL(CallLogTable.getCreateTableSql());
    database.execSQL(ContactPhonePrimaryTable.getCreateTableSql());
    database.execSQL(ContactCallTable.getCreateTableSql());
    database.execSQL(ContactPinnedTable.getCreateTableSql());
    // Runs after the contact tables above exist, and is built from the application context rather
    // than the helper's own context field.
    ContactMigrator.create(ValnorelApp.getContext(),database).migrate();

    // Runs last, once every table above exists.
    SchemaUpgrader.onCreate(sqLiteDatabase);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // SQLiteOpenHelper calls this only when the stored version is below 32; all migration steps
    // live in SchemaUpgrader.
    SchemaUpgrader.upgrade(sqLiteDatabase, oldVersion, newVersion, context);
  }

}
