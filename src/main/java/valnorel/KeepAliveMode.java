package valnorel;

/**
 * Keep-alive setting of a SIP account, stored by name: none, the engine's default interval, or the
 * account's own timeout.
 */
public enum KeepAliveMode {
    NO,
    USE_DEFAULT,
    USE_CUSTOM
}
