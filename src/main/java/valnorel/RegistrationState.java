package valnorel;

/**
 * Where an account's registration with its server stands.
 */
public enum RegistrationState {
    /** Registered and able to place and take calls. */
    READY,
    NOT_REGISTERED,
    /** The server refused or did not answer the registration. */
    FAILED,
    REGISTERING,
    /** Stopped because the network may not be used; it is registered again when it may. */
    DISCONNECTED
}
