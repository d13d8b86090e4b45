package valnorel;

/**
 * A codec of the app-wide list: a row of general_codec, the template every new account copies.
 */
public class GeneralCodec extends AccountCodecBase {

    public GeneralCodec(CodecDefaults table) {
    }
}
