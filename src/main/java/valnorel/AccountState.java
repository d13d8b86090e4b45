package valnorel;

/**
 * Call state of the registered accounts taken together; IDLE when no account is in a call.
 */
public enum AccountState {
    IDLE,
    RINGING,
    IN_CALL
}
