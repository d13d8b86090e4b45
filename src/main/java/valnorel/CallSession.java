/*
 * Tracks the transfer of one call as an int state that starts at STATE_IDLE, along with the target
 * number, display name, result number and a failure cause. startTransfer moves to PENDING and
 * notifies the shared CallManager. completeTransfer, while PENDING, builds a similar call to the
 * given number and passes it to a disconnect handler. finish turns PENDING into COMPLETED.
 * failTransfer, reject and setResultNumber set ERROR, REJECTED and CONNECTED from any state.
 */
package valnorel;

public class CallSession {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_REJECTED = 5;

    private int state = STATE_IDLE;
    private String resultNumber;
    private String targetNumber;
    private String displayName;
    private String cause;
    private final Call call;

    protected CallSession(Call call) {
        this.call = call;
    }

    /**
     * A null cause throws before the state changes, and ERROR is set only here, so a session in
     * ERROR always has a non-null cause.
     */
    public void failTransfer(String cause) {
        if (cause == null) {
            throw new IllegalArgumentException("Missing cause for call transfer failed");
        }

        state = STATE_ERROR;

        this.cause = cause;
    }

    /**
     * cause is not cleared, so getCause can still return the last failure after a reset.
     */
    public void reset() {
        state = STATE_IDLE;
        CallManager.getInstance().notifyCallsUpdated();
        resultNumber = null;
        targetNumber = null;
        displayName = null;
    }

    public void startTransfer(String targetNumber, String displayName) {
        this.targetNumber = targetNumber;
        this.displayName = displayName;
        state = STATE_PENDING;

        CallManager.getInstance().notifyStateChanged(call);
    }

    public void completeTransfer(String number) {
        // Only act on a PENDING transfer.
        if (state == STATE_PENDING) {
            // The state is left unchanged here. The call to the transfer target is a new outgoing
            // call, and enters as one.
            Call call2 = call.createSimilar(number, displayName, targetNumber);

            new CallDisconnectHandler().handle(CallManager.getInstance(), call2);
        }
    }

    public void reject() {
        state = STATE_REJECTED;
    }

    /**
     * Stores the number and marks the session CONNECTED whatever the previous state was.
     */
    public void setResultNumber(String resultNumber) {
        this.resultNumber = resultNumber;
        state = STATE_CONNECTED;
    }

    public void finish() {
        // A second call leaves COMPLETED as it is. From IDLE, CONNECTED, ERROR or REJECTED the
        // state does not change.
        if (state == STATE_PENDING || state == STATE_COMPLETED) {
            state = STATE_COMPLETED;
        }
    }

    public String getCause() {
        return cause;
    }

    public int getState() {
        return state;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getResultNumber() {
        return resultNumber;
    }

    public interface TransferCallback {

        public void onTransfer(Call call);
    }

    public interface TransferObserver {

    }
}
