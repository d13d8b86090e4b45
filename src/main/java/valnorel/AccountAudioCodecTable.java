package valnorel;

/**
 * The account_codec table: an account's audio codecs, copied from the audio rows of general_codec
 * when the account is inserted.
 */
public class AccountAudioCodecTable {

    public static final String[] COLUMNS = {
            "account_codec_id",
            "account_id",
            "name",
            "enum_name",
            "codec_order",
            "is_active",
            "is_enabled",
            "codec_conf_id"
    };
}
