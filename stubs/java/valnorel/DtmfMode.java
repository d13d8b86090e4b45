// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * How a user's DTMF digits are sent: in the audio, as RTP events, or in SIP INFO requests.
 */
public enum DtmfMode {
    E_DTMF_MEDIA_INBAND,
    E_DTMF_MEDIA_OUTBAND,
    E_DTMF_SIGNALLING_OUTBAND,
    E_DTMF_SIGNALLING_OUTBAND_SYMBOLIC;

    /**
     * The constant whose name() is the given string.
     *
     * @throws IllegalArgumentException for null or an unknown name
     */
    public static DtmfMode fromName(String name) {
        for (DtmfMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown DTMF mode: " + name);
    }
}
