// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * A DTMF tone. The engine's tone codes are the RFC 4733 event numbers: 0-9 for the digits,
 * 10 for '*', 11 for '#' and 12-15 for 'A'-'D', which is each constant's ordinal().
 */
public enum DtmfTone {
    E_DTMF_TONE_0,
    E_DTMF_TONE_1,
    E_DTMF_TONE_2,
    E_DTMF_TONE_3,
    E_DTMF_TONE_4,
    E_DTMF_TONE_5,
    E_DTMF_TONE_6,
    E_DTMF_TONE_7,
    E_DTMF_TONE_8,
    E_DTMF_TONE_9,
    E_DTMF_TONE_STAR,
    E_DTMF_TONE_POUND,
    E_DTMF_TONE_A,
    E_DTMF_TONE_B,
    E_DTMF_TONE_C,
    E_DTMF_TONE_D;

    /**
     * The tone with the given code, or null when the code is outside 0-15.
     */
    public static DtmfTone fromCode(int code) {
        DtmfTone[] tones = values();
        return code >= 0 && code < tones.length ? tones[code] : null;
    }
}
