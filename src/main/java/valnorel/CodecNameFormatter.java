package valnorel;

/**
 * The name a codec is shown under in the call statistics and the call log, e.g. "G.711 A-law" or
 * "Opus WB".
 */
public final class CodecNameFormatter {

    private CodecNameFormatter() {
    }

    /**
     * The codec's display name; an empty string when no codec is known (null).
     */
    public static String getCodecName(CodecType codecType) {
        if (codecType == null) {
            return "";
        }
        switch (codecType) {
            case CODEC_PCMU:
                return "G.711 \u00b5-law";
            case CODEC_PCMA:
                return "G.711 A-law";
            case CODEC_GSM:
                return "GSM";
            case CODEC_G729:
                return "G.729";
            case CODEC_G722:
                return "G.722";
            case CODEC_G726:
                return "G.726";
            case CODEC_iLBC_30:
                return "iLBC";
            case CODEC_SPEEX_NARROW:
                return "Speex NB";
            case CODEC_SPEEX_WIDE:
                return "Speex WB";
            case CODEC_SPEEX_ULTRA:
                return "Speex UWB";
            case CODEC_OPUS_NARROW:
                return "Opus NB";
            case CODEC_OPUS_WIDE:
                return "Opus WB";
            case CODEC_OPUS_SUPER:
                return "Opus SWB";
            case CODEC_OPUS_FULL:
                return "Opus FB";
            case CODEC_AMR_WB:
                return "AMR-WB";
            case CODEC_TEL_EVENT:
                return "telephone-event";
            case CODEC_H264:
                return "H.264";
            default:
                return codecType.name();
        }
    }
}
