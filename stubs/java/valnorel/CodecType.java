// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * Media codecs the engine knows. The app's codec tables store the constant's name (enum_name).
 */
public enum CodecType {
    CODEC_PCMU,
    CODEC_PCMA,
    CODEC_GSM,
    CODEC_G729,
    CODEC_G722,
    CODEC_G726,
    CODEC_iLBC_30,
    CODEC_SPEEX_NARROW,
    CODEC_SPEEX_WIDE,
    CODEC_SPEEX_ULTRA,
    CODEC_OPUS_NARROW,
    CODEC_OPUS_WIDE,
    CODEC_OPUS_SUPER,
    CODEC_OPUS_FULL,
    CODEC_AMR_WB,
    CODEC_TEL_EVENT,
    CODEC_H264;

    /**
     * The constant whose name() is the given string.
     *
     * @throws IllegalArgumentException for null or an unknown name
     */
    public static CodecType fromName(String name) {
        for (CodecType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown codec: " + name);
    }

    /**
     * True for the codecs that carry speech, i.e. neither the telephone-event nor a video codec.
     */
    public boolean isAudio() {
        return this != CODEC_TEL_EVENT && this != CODEC_H264;
    }
}
