/*
 * Callback set that reports, per account id, call details, call state and media events,
 * registration changes, messages, connection changes and errors.
 */
package valnorel;

public interface CallEventListener {

    void onCallInfo(int accountId, int callId, String name, String number, String description);

    void onCallState(int accountId, int callId, ContactState state, String description);

    void onCallMedia(int accountId, int callId,
            RejectionReason rejectionReason, String message);

    void onRegistrationChanged(int accountId,
            int registrationState);

    void onMessage(int accountId, int messageId, String text);

    void onConnected(int accountId);

    void onDisconnected(int accountId);

    void onError(int accountId);
}
