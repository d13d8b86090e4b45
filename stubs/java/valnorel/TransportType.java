// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * SIP signalling transport as the engine names it. Accounts store the constant's name.
 */
public enum TransportType {
    E_TRANSPORT_UDP,
    E_TRANSPORT_TCP,
    E_TRANSPORT_TLS,
    E_TRANSPORT_UNKNOWN;

    /**
     * The constant whose name() is the given string; null or an unknown name gives
     * E_TRANSPORT_UNKNOWN.
     */
    public static TransportType fromName(String name) {
        for (TransportType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return E_TRANSPORT_UNKNOWN;
    }
}
