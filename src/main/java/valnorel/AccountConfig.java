/*
 * Maps an account between the object's fields, which live in AccountBase, and the account table.
 * toContentValues builds a row for insert or update, and readCursor fills fields from a queried
 * row. The copy constructor duplicates another instance through its getters. CONTENT_URI and
 * ACCOUNT_COLUMNS give the provider address and projection for those queries.
 * ACCOUNT_INSERT_TRIGGER is SQL run when the database is created; it seeds per-account codec and
 * number-prefix rows whenever an account row is inserted. Column names used here must match the
 * account table's CREATE statement.
 */
package valnorel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

public class AccountConfig
  extends AccountBase {

  /**
   * Resolves to the provider's base URI with "account" appended as one more path segment.
   */
  public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "account");
  /**
   * Projection for account queries. It holds every key that toContentValues writes and readCursor
   * reads, so renaming a column means changing it here, in both methods and in the table
   * definition.
   */
  public static final String[] ACCOUNT_COLUMNS = {"account_id", "name", "username",
    "password", "host", "authentication_user", "outbound_proxy", "caller_id",
    "caller_number", "context", "type", "use_specific_codec_setup","is_active",
    "is_default", "enable_on_start", "registration_expiry_time", "transport_type",
    "use_stun", "stun_server", "stun_port", "stun_refresh_period", "use_rport_for_signaling",
    "use_rport_for_media", "dtmf_style", "balance_url", "rate_url", "ringtone_url",
    "customer_sid", "use_zrtp", "use_srtp", "enable_presence", "enable_ipv6",
    "keep_alive_type", "keep_alive_time_out", "use_preconditions", "enable_user_reg_event",
    "voicemail_extensions", "enable_video_fmtp", "enable_push_notification", "token_url"};


  /**
   * Leaves fields at whatever defaults AccountBase gives them.
   */
  public AccountConfig() {
    super();
  }

  /**
   * Copies through the source's getters, so config must be non-null. codecList is copied too,
   * although it is not a table column and is carried by neither toContentValues nor readCursor.
   */
  public AccountConfig(AccountConfig config) {
    this.accountId = config.getAccountId();
    this.name = config.getName();
    this.host = config.getHost();
    this.username = config.getUsername();
    this.password = config.getPassword();
    this.authenticationUser = config.getAuthenticationUser();
    this.outboundProxy = config.getOutboundProxy();
    this.callerId = config.getCallerId();
    this.callerNumber = config.getCallerNumber();
    this.context = config.getContext();
    this.type = config.getType();
    this.useSpecificCodecSetup = config.isUseSpecificCodecSetup();
    this.active = config.isActive();
    this.isDefault = config.isDefault();
    this.enableOnStart = config.isEnableOnStart();
    this.registrationExpiryTime = config.getRegistrationExpiryTime();
    this.transportType = config.getTransportType();
    this.useStun = config.getUseStun();
    this.stunServer = config.getStunServer();
    this.stunPort = config.getStunPort();
    this.stunRefreshPeriod = config.getStunRefreshPeriod();
    this.useRportForSignaling = config.isUseRportForSignaling();
    this.useRportForMedia = config.isUseRportForMedia();
    this.dtmfStyle = config.getDtmfStyle();
    this.balanceUrl = config.getBalanceUrl();
    this.rateUrl = config.getRateUrl();
    this.ringtoneUrl = config.getRingtoneUrl();
    this.codecList = config.getCodecList();
    this.customerSid = config.getCustomerSid();
    this.useZtrp = config.isUseZtrp();
    this.useStrp = config.isUseStrp();
    this.enablePresence = config.isEnablePresence();
    this.enableIPv6 = config.isEnableIPv6();
    this.keepAliveType = config.getKeepAliveType();
    this.keepAliveTimeOut = config.getKeepAliveTimeOut();
    this.usePreconditions = config.isUsePreconditions();
    this.enableUserRegEvent = config.isEnableUserRegEvent();
    this.voicemailExtensions = config.getVoicemailExtensions();
    this.enableVideoFmtp = config.isEnableVideoFmtp();
    this.enablePushNotification = config.isEnablePushNotification();
    this.tokenUrl = config.getTokenUrl();
  }

  /**
   * Builds the row for the account table. Booleans go in as 1 or 0 to match the INTEGER flag
   * columns that readCursor turns back into booleans with == 1. Nullable text fields are put only
   * when set: on update an absent key leaves the stored column alone, and on insert it gets the
   * column default or NULL. is_active and is_default are not written here, so an insert gets their
   * table default of 0 and an update keeps the stored values.
   */
  public ContentValues toContentValues() {
    ContentValues contentValues = new ContentValues();
    // -1 marks an account that is not yet stored. Writing NULL lets the AUTOINCREMENT key assign
    // an id on insert, while any other value is written as the key itself.
    if ( accountId != -1 ) {
      contentValues.put("account_id", accountId);
    } else {
      contentValues.putNull("account_id");
    }
    contentValues.put("name", name);
    contentValues.put("host", host);
    contentValues.put("username", username);
    contentValues.put("password", password);
    if ( authenticationUser != null ) contentValues.put("authentication_user", authenticationUser);
    if ( outboundProxy != null ) contentValues.put("outbound_proxy", outboundProxy);
    contentValues.put("caller_id", callerId);
    contentValues.put("caller_number", callerNumber);
    contentValues.put("context", context);
    // type must be non-null here, or toString throws NullPointerException.
    contentValues.put("type", type.toString());
    contentValues.put("use_specific_codec_setup", useSpecificCodecSetup ? 1 : 0);
    contentValues.put("enable_on_start", enableOnStart ? 1 : 0);
    contentValues.put("registration_expiry_time", registrationExpiryTime);
    contentValues.put("transport_type", transportType);
    contentValues.put("use_stun", useStun);
    contentValues.put("stun_server", stunServer);
    if(stunServer!=null && !stunServer.equals("")){
      contentValues.put("stun_server", stunServer);
    }
    // A null or empty port or refresh period is left out rather than stored as an empty string, so
    // an update keeps the previous column value.
    if(stunPort!=null && !stunPort.equals("")){
      contentValues.put("stun_port", stunPort);
    }
    if(stunRefreshPeriod!=null && !stunRefreshPeriod.equals("")){
      contentValues.put("stun_refresh_period", stunRefreshPeriod);
    }
    contentValues.put("dtmf_style", dtmfStyle);
    contentValues.put("use_rport_for_signaling", useRportForSignaling ? 1 : 0);
    contentValues.put("use_rport_for_media", useRportForMedia ? 1 : 0);
    if(balanceUrl!= null) contentValues.put("balance_url",balanceUrl);
    if(rateUrl!=null) contentValues.put("rate_url", rateUrl);
    contentValues.put("ringtone_url", ringtoneUrl);
    if ( customerSid != null ) contentValues.put("customer_sid", customerSid);
    contentValues.put("use_zrtp", useZtrp);
    contentValues.put("use_srtp", useStrp);
    contentValues.put("enable_presence", enablePresence);
    contentValues.put("enable_ipv6", enableIPv6 ? 1 : 0);
    contentValues.put("keep_alive_type", keepAliveType);
    contentValues.put("keep_alive_time_out", keepAliveTimeOut);
    contentValues.put("use_preconditions", usePreconditions);
    contentValues.put("enable_user_reg_event", enableUserRegEvent);
    contentValues.put("voicemail_extensions", voicemailExtensions);
    contentValues.put("enable_video_fmtp", enableVideoFmtp);
    contentValues.put("enable_push_notification", enablePushNotification);
    if(tokenUrl != null) contentValues.put("token_url", tokenUrl);
    return contentValues;
  }

  /**
   * Fills fields from the row the cursor currently points at, so the caller must have moved onto a
   * row first. cursorRowToContentValues copies each non-blob column as a string, and getAsInteger
   * parses it back; for example "1" becomes 1 and sets a flag true. A column that is NULL or
   * missing from the projection leaves the field with its earlier value.
   */
  public void readCursor(final Cursor cursor) {
    ContentValues values = new ContentValues();
    DatabaseUtils.cursorRowToContentValues(cursor, values);
    Integer accountId = values.getAsInteger("account_id");
    if (accountId != null) this.accountId = accountId.intValue();
    String name = values.getAsString("name");
    if (name != null) this.name = name;
    String host = values.getAsString("host");
    if (host != null) this.host = host;
    String username = values.getAsString("username");
    if (username != null) this.username = username;
    String password = values.getAsString("password");
    if (password != null) this.password = password;
    String authUser = values.getAsString("authentication_user");
    if (authUser != null) this.authenticationUser = authUser;
    String outboundProxy = values.getAsString("outbound_proxy");
    if (outboundProxy != null) this.outboundProxy = outboundProxy;
    String callerId = values.getAsString("caller_id");
    if (callerId != null) this.callerId = callerId;
    String callerNumber = values.getAsString("caller_number");
    if (callerNumber != null) this.callerNumber = callerNumber;

    String context = values.getAsString("context");
    if (context != null) this.context = context;

    String type = values.getAsString("type");
    // Turns the text written by type.toString() back into a Protocol.
    if (type != null) this.type = Protocol.fromString(type);

    Integer useCodecSetup = values.getAsInteger("use_specific_codec_setup");
    // Any non-null value other than 1, such as 0 or 2, reads as false, and each Integer flag below
    // follows the same rule.
    if(useCodecSetup!=null) this.useSpecificCodecSetup = useCodecSetup == 1;

    // Read here although toContentValues never writes it, so a freshly inserted row yields the
    // table default 0.
    Integer isActive = values.getAsInteger("is_active");
    if (isActive != null) this.active = isActive == 1;

    Integer isDefault = values.getAsInteger("is_default");
    if (isDefault != null) this.isDefault = isDefault == 1;

    Integer enableOnStart = values.getAsInteger("enable_on_start");
    if (enableOnStart != null) this.enableOnStart = enableOnStart == 1;

    String registrationTime = values.getAsString("registration_expiry_time");
    if (registrationTime != null) this.registrationExpiryTime = registrationTime;

    String transportType = values.getAsString("transport_type");
    if (transportType != null) this.transportType = transportType;

    // use_stun is kept as text, unlike the 1/0 flag columns.
    String useStun = values.getAsString("use_stun");
    if (useStun != null) this.useStun = useStun;

    String stunServer = values.getAsString("stun_server");
    if (stunServer != null) this.stunServer = stunServer;

    String stunPort = values.getAsString("stun_port");
    if (stunPort != null) this.stunPort = stunPort;

    String stunRefreshPeriod = values.getAsString("stun_refresh_period");
    if (stunRefreshPeriod != null) this.stunRefreshPeriod = stunRefreshPeriod;

    String dtmfStyle = values.getAsString("dtmf_style");
    if (dtmfStyle != null) this.dtmfStyle = dtmfStyle;

    String balanceUrl = values.getAsString("balance_url");
    if (balanceUrl != null) this.balanceUrl = balanceUrl;

    String rateUrl = values.getAsString("rate_url");
    if (rateUrl != null) this.rateUrl = rateUrl;

    Integer useRportForSignaling = values.getAsInteger("use_rport_for_signaling");
    if (useRportForSignaling != null) this.useRportForSignaling = useRportForSignaling == 1;

    Integer useRportForMedia = values.getAsInteger("use_rport_for_media");
    if (useRportForMedia != null) this.useRportForMedia = useRportForMedia == 1;

    String ringtoneUrl = values.getAsString("ringtone_url");
    if (ringtoneUrl != null) this.ringtoneUrl = ringtoneUrl;

    String customerSid = values.getAsString("customer_sid");
    if (customerSid != null) this.customerSid = customerSid;

    Integer useZrtp = values.getAsInteger("use_zrtp");
    if (useZrtp != null) this.useZtrp = useZrtp == 1;

    Integer useSrtp = values.getAsInteger("use_srtp");
    if (useSrtp != null) this.useStrp = useSrtp == 1;

    Integer enablePresence = values.getAsInteger("enable_presence");
    if (enablePresence != null) this.enablePresence = enablePresence == 1;

    Integer enableIPv6 = values.getAsInteger("enable_ipv6");
    if (enableIPv6 != null) this.enableIPv6 = enableIPv6 == 1;

    String keepAliveType = values.getAsString("keep_alive_type");
    if (keepAliveType != null) this.keepAliveType = keepAliveType;

    String keepAliveTimeOut = values.getAsString("keep_alive_time_out");
    if (keepAliveTimeOut != null) this.keepAliveTimeOut = keepAliveTimeOut;

    Integer usePreconditions = values.getAsInteger("use_preconditions");
    if (usePreconditions != null) this.usePreconditions = usePreconditions == 1;

    Integer enableUserRegEvent = values.getAsInteger("enable_user_reg_event");
    if (enableUserRegEvent != null) this.enableUserRegEvent = enableUserRegEvent == 1;

    String voicemailExtensions = values.getAsString("voicemail_extensions");
    if (voicemailExtensions != null) this.voicemailExtensions = voicemailExtensions;

    Integer enableVideoFmtp = values.getAsInteger("enable_video_fmtp");
    if (enableVideoFmtp != null) this.enableVideoFmtp = enableVideoFmtp == 1;

    Integer enablePushNotification = values.getAsInteger("enable_push_notification");
    if (enablePushNotification != null) this.enablePushNotification = enablePushNotification == 1;

    String tokenUrl = values.getAsString("token_url");
    if (tokenUrl != null) this.tokenUrl = tokenUrl;
  }

  /**
   * Runs after each insert into account. It copies every general_codec row with codec_type
   * 'audio_codec' into account_codec under the new account_id. It copies 'video_codec' rows into
   * account_video_codec only when the new row's type equals Protocol.PROTO_SIP's string. It also
   * adds one number_prefix row that strips ' .-()[]{}/', has rewriting off and uses prefix '+'.
   * NumberPrefix.DEFAULT_COUNTRY is spliced in without quotes, so its string form must be valid
   * SQL in that position. general_codec is read at insert time, so it must be seeded before
   * accounts are added.
   */
  public static final String ACCOUNT_INSERT_TRIGGER =
    "CREATE TRIGGER account_insert_tgr AFTER INSERT ON account BEGIN " +
      "INSERT INTO account_codec (account_id, name, enum_name, codec_order, is_active, is_enabled, codec_conf_id) " +
      "SELECT new.account_id, name, enum_name, codec_order, is_active, is_enabled, codec_conf_id FROM general_codec " +
      "WHERE codec_type = 'audio_codec';" +
      "INSERT INTO account_video_codec (account_id, name, enum_name, codec_order, is_active, is_enabled, codec_conf_id) " +
      "SELECT new.account_id, name, enum_name, codec_order, is_active, is_enabled, codec_conf_id FROM general_codec " +
      "WHERE codec_type = 'video_codec' AND new.type='" + Protocol.PROTO_SIP.toString() + "'; " +
      "INSERT INTO number_prefix (account_id, enable_strip_dial_characters, characters_to_strip, " +
      "enablen_number_rewriting, number_routing_country, number_rewriting_prefix) " +
      "VALUES (new.account_id, 1, ' .-()[]{}/', 0, " + NumberPrefix.DEFAULT_COUNTRY + ", '+'); " +
      "END;";

}
