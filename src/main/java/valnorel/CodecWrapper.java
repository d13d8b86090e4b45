package valnorel;

/**
 * A codec as provisioning gives it (see {@link CodecData}), matched to the account's rows by
 * its codec id when the account is saved.
 */
public class CodecWrapper extends AccountCodecBase {

    public CodecWrapper(CodecData data) {
    }
}
