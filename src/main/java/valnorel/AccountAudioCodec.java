package valnorel;

/**
 * An audio codec of an account: a row of account_codec.
 */
public class AccountAudioCodec extends AccountCodecBase {

    public AccountAudioCodec(AccountAudioCodecTable table) {
    }
}
