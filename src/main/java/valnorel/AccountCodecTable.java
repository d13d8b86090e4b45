package valnorel;

/**
 * The account_video_codec table: an account's video codecs, copied from the video rows of
 * general_codec when a SIP account is inserted.
 */
public class AccountCodecTable {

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

    /**
     * A video codec of an account: a row of this table.
     */
    public class AccountCodecRow extends AccountCodecBase {
    }
}
