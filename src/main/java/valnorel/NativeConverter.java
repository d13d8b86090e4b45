package valnorel;

/**
 * Turns app values into the numbers the engine uses: DTMF keys into RFC 4733 event codes (the
 * ordinals of DtmfTone) and network quality levels into their level code 0-5.
 */
public final class NativeConverter {

    private NativeConverter() {
    }

    /**
     * '0'-'9' give 0-9, '*' 10, '#' 11 and 'A'-'D' (either case) 12-15. Any other character
     * throws IllegalArgumentException, as the engine has no tone for it.
     */
    public static int toDtmfCode(char key) {
        if (key >= '0' && key <= '9') {
            return key - '0';
        }
        switch (key) {
            case '*':
                return DtmfTone.E_DTMF_TONE_STAR.ordinal();
            case '#':
                return DtmfTone.E_DTMF_TONE_POUND.ordinal();
            case 'A':
            case 'a':
                return DtmfTone.E_DTMF_TONE_A.ordinal();
            case 'B':
            case 'b':
                return DtmfTone.E_DTMF_TONE_B.ordinal();
            case 'C':
            case 'c':
                return DtmfTone.E_DTMF_TONE_C.ordinal();
            case 'D':
            case 'd':
                return DtmfTone.E_DTMF_TONE_D.ordinal();
            default:
                throw new IllegalArgumentException("No DTMF tone for '" + key + "'");
        }
    }

    /**
     * The level in NetQuality order: pending 0, none 1, very bad 2, bad 3, normal 4, perfect 5.
     * A null level counts as pending.
     */
    public static int toNativeCode(NetQuality quality) {
        return quality != null ? quality.ordinal() : 0;
    }
}
