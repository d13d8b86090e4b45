package valnorel;

/**
 * The signalling protocol of an account. The name is what the account table stores in its type
 * column.
 */
public enum Protocol {
    PROTO_SIP,
    PROTO_IAX,
    PROTO_UNKNOWN;

    /**
     * The protocol with this stored name; null or any other text gives PROTO_UNKNOWN.
     */
    public static Protocol fromString(String name) {
        for (Protocol protocol : values()) {
            if (protocol.name().equals(name)) {
                return protocol;
            }
        }
        return PROTO_UNKNOWN;
    }
}
