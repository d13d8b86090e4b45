package valnorel;

/**
 * A codec that is a row of one of the codec tables (general_codec, account_codec,
 * account_video_codec) or is written to them. Subclasses say which store the row comes from.
 */
public abstract class AccountCodecBase extends Codec {
}
