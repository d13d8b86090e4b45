package valnorel;

/**
 * STUN setting of a SIP account, stored by name: none, the default STUN server, or the account's
 * own server.
 */
public enum StunMode {
    NO,
    USE_DEFAULT,
    USE_CUSTOM;

    /**
     * The mode with this stored name; null or any other text gives NO.
     */
    public static StunMode fromName(String name) {
        for (StunMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return NO;
    }
}
