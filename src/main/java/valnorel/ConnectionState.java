package valnorel;

/**
 * Network connection state kept by NetworkMonitor.
 */
public enum ConnectionState {
    NOT_CONNECTED,
    CONNECTED,
    DISCONNECTED,
    RECONNECTED
}
